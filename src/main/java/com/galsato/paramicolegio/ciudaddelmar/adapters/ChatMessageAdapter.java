/*
 * Renders a chat conversation with one QBChatMessage per row. Messages from the current user and
 * from others go on different sides, and each row shows either the text or the first picture
 * attachment. The info line under each message joins an optional sender name from
 * participantsNames with the send time. Taps on a picture go to OnPictureChatMessageCallback with
 * the picture URL. getLastMessageText and getLastMessageTime read the end of the same messages
 * list.
 */
package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageAdapter extends ArrayAdapter<QBChatMessage> {

    private Context context;
    private List<QBChatMessage> messages;
    private OnPictureChatMessageCallback callback;

    /**
     * Maps a sender id to a display name and is filled by setParticipantsNames; names appear only
     * when showParticipantsNames is true.
     */
    private Map<Integer, String> participantsNames = new HashMap<>();
    private boolean showParticipantsNames;

    public ChatMessageAdapter(Context context, List<QBChatMessage> messages, boolean showParticipantsNames, OnPictureChatMessageCallback callback) {
        super(context, R.layout.listitem_chat_message, messages);
        this.context = context;
        this.messages = messages;
        this.showParticipantsNames = showParticipantsNames;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = LayoutInflater.from(context).inflate(R.layout.listitem_chat_message, null, false);

        LinearLayout content = (LinearLayout) v.findViewById(R.id.content);
        LinearLayout contentWithBackground = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        TextView txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        TextView txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        ImageView ivAttach = (ImageView) v.findViewById(R.id.ivAttachment);

        QBChatMessage chatMessage = getItem(position);
        QBUser currentUser = QBChatService.getInstance().getUser();
        boolean isOutgoing;

        // A message with no sender id counts as the user's own, so it keeps the layout's default
        // side and style.
        if(chatMessage.getSenderId() != null){
            if(chatMessage.getSenderId().equals(currentUser.getId())){
                isOutgoing = true;
            }else{
                isOutgoing = false;
            }
        }else{
            isOutgoing = true;
        }

        // Messages from others are pinned to the left, both the bubble and the info line, and take
        // the R.drawable.outgoing_message_bg background. The RIGHT rule is cleared first so that
        // the two alignment rules don't both apply.
        if(!isOutgoing){
            contentWithBackground.setBackgroundResource(R.drawable.outgoing_message_bg);
            ((RelativeLayout.LayoutParams) content.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            ((RelativeLayout.LayoutParams) content.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            ((LinearLayout.LayoutParams) contentWithBackground.getLayoutParams()).gravity = Gravity.LEFT;
            ((LinearLayout.LayoutParams) txtInfo.getLayoutParams()).gravity = Gravity.LEFT;
        }

        // Only the first attachment is shown. Its URL goes in the image view's tag, so the click
        // handler reads it from the tapped view. When there is an attachment, the body text is not
        // set.
        if(chatMessage.getAttachments()!=null && chatMessage.getAttachments().size()>0){
            ivAttach.setVisibility(View.VISIBLE);
            QBAttachment att = ((ArrayList<QBAttachment>) chatMessage.getAttachments()).get(0);
            ivAttach.setTag(att.getUrl());
            ImageLoader.getInstance().displayImage(att.getUrl(), ivAttach);
            ivAttach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callback!=null){
                        callback.onPictureChatMessageClick((String)v.getTag());
                    }
                }
            });
        }else{
            txtMessage.setText(chatMessage.getBody());
        }

        // The name prefix is added only when names are enabled and the sender has a known name,
        // e.g. id 12 mapped to "Teacher" gives "Teacher: " followed by the time.
        if(chatMessage.getSenderId()!=null){
            String txt = "";
            if(showParticipantsNames) {
                if(showParticipantsNames && !participantsNames.isEmpty() && participantsNames.get(chatMessage.getSenderId())!=null){
                    txt += participantsNames.get(chatMessage.getSenderId()) + ": ";
                }
            }
            txt += getTimeText(chatMessage);
            txtInfo.setText(txt);
        } else {
            txtInfo.setText(getTimeText(chatMessage));
        }

        return v;

    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public QBChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * getDateSent is in seconds, so it is turned into milliseconds for TimeUtils.
     */
    private String getTimeText(QBChatMessage chatMessage){
        return TimeUtils.millisToLongDHMS(chatMessage.getDateSent() * 1000);
    }

    /**
     * Returns the body of the final entry in the list, or "" when there are no messages.
     */
    public String getLastMessageText(){
        return messages.isEmpty() ? "" : messages.get(messages.size()-1).getBody();
    }

    /**
     * Returns the send time in seconds of the final entry, or 0 when the list is empty.
     */
    public long getLastMessageTime(){
        return messages.isEmpty() ? 0 : messages.get(messages.size()-1).getDateSent();
    }

    /**
     * Copies the entries into the adapter's own map, so later changes to the caller's map don't
     * reach it. Rows pick up new names on their next redraw.
     */
    public void setParticipantsNames(Map<Integer, String> participantsNames) {
        this.participantsNames.clear();
        this.participantsNames.putAll(participantsNames);
    }

    /**
     * Receives the URL of the tapped picture; with a null callback, picture taps do nothing.
     */
    public interface OnPictureChatMessageCallback{
        public void onPictureChatMessageClick(String url);
    }

}
