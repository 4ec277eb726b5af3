package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;

import java.util.List;

/**
 * Search hits of the documents screen: each row is a document name with its folder. It shows the
 * very list it is given; the fragment refills that list in place and calls notifyDataSetChanged.
 */
public class DocsFoundListAdapter extends ArrayAdapter<Document> {

    private static final String TAG = DocsFoundListAdapter.class.getSimpleName();

    private Context context;
    private List<Document> documents;

    public DocsFoundListAdapter(Context context, List<Document> documents) {
        super(context, R.layout.listitem_doc, documents);
        this.context = context;
        this.documents = documents;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Same row as the folder list: title and subtitle.
        View v = LayoutInflater.from(context).inflate(R.layout.listitem_doc, null);

        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);

        Document document = documents.get(position);

        tvTitle.setText(document.getName().trim());
        tvSubtitle.setText(document.getFolder());

        return v;
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public Document getItem(int position) {
        return documents.get(position);
    }
}
