package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Swipe rows of the messages list. The front shows the message (image, title, date; unread in
 * bold) and the back its delete action, which goes to the callback. It shows the very list it is
 * given; the fragment refills that list in place.
 */
public class NewsListAdapter extends ArrayAdapter<Message> {

    private static final String TAG = NewsListAdapter.class.getSimpleName();

    private Context context;
    private List<Message> messages;
    private DeleteMessageActionCallback callback;

    public NewsListAdapter(Fragment fragment, List<Message> messages, DeleteMessageActionCallback callback) {
        super(fragment.getActivity(), R.layout.row_news, messages);
        this.context = fragment.getActivity();
        this.messages = messages;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row each time, so no swipe offset or typeface is carried over from another row.
        View v = LayoutInflater.from(context).inflate(R.layout.row_news, parent, false);

        ImageView ivImage = (ImageView) v.findViewById(R.id.ivImage);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
        TextView tvDelete = (TextView) v.findViewById(R.id.tvDelete);

        final Message message = messages.get(position);

        tvTitle.setText(message.getTitle());
        tvTitle.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        tvDate.setText(formatDate(message.getMessageDateTime()));

        if (message.getImageUrl() == null || message.getImageUrl().isEmpty()) {
            ivImage.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(message.getImageUrl(), ivImage);
        }

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.deleteMessage(message.getMessageId());
            }
        });

        return v;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    /**
     * "2016-03-05T17:42:00" becomes "05/03/2016 17:42"; text in another format is shown as is.
     */
    private String formatDate(String dateTime) {
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat viewFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            return viewFormat.format(serverFormat.parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }

    /**
     * Receives the id of the message whose delete action was tapped.
     */
    public interface DeleteMessageActionCallback {
        void deleteMessage(int id);
    }
}
