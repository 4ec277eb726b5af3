/*
 * Fills a grid with emoji characters, one TextView per cell. Cells are recycled: a new view is
 * inflated only when none is offered, and a ViewHolder stored in its tag keeps the TextView so
 * later binds skip the lookup.
 */
package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.emoji.EmojiObject;

import java.util.List;

public class EmojiGridAdapter extends ArrayAdapter<EmojiObject> {

    private Context context;
    private List<EmojiObject> emojis;


    public EmojiGridAdapter(Context context, List<EmojiObject> emojis) {
        super(context, R.layout.listitem_emoji, emojis);
        this.context = context;
        this.emojis = emojis;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when the grid passes one in.
        View v = convertView;

        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.listitem_emoji, null, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvEmoji = (TextView) v.findViewById(R.id.tvEmoji);

            // Every view this adapter creates carries a ViewHolder tag, and the cast below relies
            // on that for recycled views too.
            v.setTag(viewHolder);
        }

        EmojiObject emojiObject = emojis.get(position);

        ViewHolder holder = (ViewHolder) v.getTag();
        // Only the text is rebound, so a recycled cell shows the emoji for its new position.
        holder.tvEmoji.setText(emojiObject.getEmoji());

        return v;

    }

    static class ViewHolder {
        TextView tvEmoji;
    }

    @Override
    public EmojiObject getItem(int position) {
        return emojis.get(position);
    }

}
