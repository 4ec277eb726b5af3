/*
 * Lists document folders, with each row showing a directory name and how many documents the map
 * holds for it. The directories list sets the rows and their order, and the map is looked up by
 * name. updateDocuments swaps in a new map without touching the directory list.
 */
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
import java.util.Map;

public class DocsListAdapter extends ArrayAdapter<String> {

    private static final String TAG = DocsListAdapter.class.getSimpleName();

    private Context context;
    private List<String> directories;
    /**
     * Maps a directory name to its documents; every name in directories is expected to have an
     * entry here.
     */
    private Map<String, List<Document>> documents;

    public DocsListAdapter(Context context, List<String> directories, Map<String, List<Document>> documents) {
        super(context, R.layout.listitem_doc, directories);
        this.directories = directories;
        this.documents = documents;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = LayoutInflater.from(context).inflate(R.layout.listitem_doc, null);

        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);

        tvTitle.setText(directories.get(position));
        // The count picks its word from R.plurals.documnent and is prefixed by the number, e.g. 1
        // gives the singular form and 4 the plural.
        int docCount = documents.get(directories.get(position)).size();
        tvSubtitle.setText(docCount + " " + context.getResources().getQuantityString(R.plurals.documnent, docCount));

        return v;
    }

    @Override
    public int getCount() {
        return directories.size();
    }

    /**
     * Only replaces the map; rows show the new counts once the list redraws.
     */
    public void updateDocuments(Map<String, List<Document>> documents){
        this.documents = documents;
    }

    @Override
    public String getItem(int position) {
        return directories.get(position);
    }
}
