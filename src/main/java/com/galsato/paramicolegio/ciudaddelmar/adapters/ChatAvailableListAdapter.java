/*
 * Shows each Chat as a list row with its name, last message, unread count, time of the last
 * message and a button that toggles silencing. getView builds each row from the shared chats list
 * and the QBDialog inside each Chat. The silence button only hands the Chat to the
 * SilenceChatListener, which decides what changes. setLastMessage and setLastMessageUnread edit
 * those same dialogs in place, matching them by the name ChatEventellingManager gives each dialog,
 * and the second also moves the matched chat to the top. Neither method refreshes the list, so
 * changes appear on the next redraw or adapter notification.
 */
package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.users.model.QBUser;
import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.Chat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAvailableListAdapter extends ArrayAdapter<Chat> {

    private static final String TAG = ChatAvailableListAdapter.class.getSimpleName();

    private Context context;
    private List<Chat> chats;
    private SilenceChatListener listener;
    private Map<Integer, QBUser> dialogsUsers = new HashMap<>();
    /**
     * Supplies the name used to match dialogs, and is told when a chat moves to the first
     * position.
     */
    private ChatEventellingManager chatEventellingManager;

    public ChatAvailableListAdapter(Context context, List<Chat> chats, SilenceChatListener listener) {
        super(context, R.layout.listitem_chat, chats);
        this.chats = chats;
        this.context = context;
        this.chatEventellingManager = ChatEventellingManager.getInstance(context);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = LayoutInflater.from(context).inflate(R.layout.listitem_chat, null);

        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
        TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
        TextView tvPending = (TextView) v.findViewById(R.id.tvPending);
        TextView tvShutUp = (TextView) v.findViewById(R.id.tvShutUp);
        ImageView ivChat = (ImageView) v.findViewById(R.id.ivChat);

        final Chat chat = chats.get(position);
        QBDialog qbDialog = chat.getQbDialog();

        tvTitle.setText(chat.getName());

        // The label and the silenced icon on the subtitle both follow chat.isSilenced(); passing 0
        // as a drawable id leaves that side of the subtitle empty.
        tvShutUp.setText(chat.isSilenced() ? R.string.cancel_silence : R.string.shut_up);
        tvSubtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, chat.isSilenced() ? R.drawable.chat_silenced : 0, 0);

        if(qbDialog!=null){
            tvSubtitle.setText(qbDialog.getLastMessage());
            // A null unread count counts as zero.
            int unreadMessages = 0;
            if(qbDialog.getUnreadMessageCount() != null){
                unreadMessages = qbDialog.getUnreadMessageCount();
            }
            // With unread messages the subtitle turns bold and the count is shown, e.g. 3 gives
            // "3". Otherwise the count is made invisible, which keeps its space in the row.
            if(unreadMessages > 0){
                tvSubtitle.setTypeface(null, Typeface.BOLD);
                tvPending.setText(""+unreadMessages);
            }else{
                tvPending.setVisibility(View.INVISIBLE);
            }
            tvTime.setText(getTextFromDate(qbDialog.getLastMessageDateSent()));
        } else {
            tvPending.setVisibility(View.INVISIBLE);
        }

        // The click only reports the Chat. The label switches once the caller changes the chat and
        // the list redraws.
        tvShutUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.silenceChat(chat);
            }
        });

        ImageLoader.getInstance().displayImage(chat.getImageUrl(), ivChat);

        return v;
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    public void setDialogsUsers(Map<Integer, QBUser> dialogsUsers)
    {
        this.dialogsUsers = dialogsUsers;
    }

    /**
     * Records a message as read. The first chat whose dialog has the same name as the given one
     * gets the new text and date, and its unread count is reset to 0. An empty message changes
     * nothing, and the order of the list stays the same.
     */
    public void setLastMessage(QBDialog dialog, String lastMessage, long lastMessageDateSent){
        if(!lastMessage.isEmpty()){
            for(Chat chat : chats){
                QBDialog qbDialog = chat.getQbDialog();
                if(qbDialog != null &&
                        chatEventellingManager.getChatName(qbDialog).equals(chatEventellingManager.getChatName(dialog))){
                    qbDialog.setLastMessage(lastMessage);
                    qbDialog.setLastMessageDateSent(lastMessageDateSent);
                    qbDialog.setUnreadMessageCount(0);
                    break;
                }
            }
        }
    }

    /**
     * Records an incoming unread message. It updates the matching dialog's text and date and adds
     * one to its unread count, so null becomes 1. It then moves that chat to index 0 and tells the
     * manager, so the manager's order agrees. i counts the chats passed before the match, so
     * remove(i) takes out exactly that chat before it is reinserted at the top.
     */
    public void setLastMessageUnread(QBDialog dialog, String lastMessage, long lastMessageDateSent){

        Chat aux = null;
        int i=0;
        for(Chat chat : chats){
            QBDialog qbDialog = chat.getQbDialog();
            if(qbDialog != null &&
                    chatEventellingManager.getChatName(qbDialog).equals(chatEventellingManager.getChatName(dialog))){
                qbDialog.setLastMessage(lastMessage);
                qbDialog.setLastMessageDateSent(lastMessageDateSent);
                qbDialog.setUnreadMessageCount(qbDialog.getUnreadMessageCount() != null ? qbDialog.getUnreadMessageCount()+1 : 1);
                aux = chat;
                break;
            }
            i++;
        }
        chats.remove(i);
        chats.add(0,aux);
        chatEventellingManager.setDialogFirstPosition(aux.getQbDialog());

    }

    // timestamp is in seconds
    private String getTextFromDate(long timestamp){
        // Chooses the label by seconds elapsed, not by calendar days. Under 24 hours gives the
        // clock time, e.g. a message sent at 23:00 and viewed at 09:00 is 36000 s old and shows
        // "23:00". Under 48 hours gives "Ayer". Under 7 days gives the weekday name, since four or
        // more E letters give the full name. Anything older gives dd/MM/yy, and a timestamp of 0
        // gives an empty label.
        String time;
        if(timestamp==0) time="";
        else{
            // The current time is taken in seconds to match the timestamp; the timestamp is
            // multiplied by 1000 again when it is formatted.
            long now = new Date().getTime()/1000;
            long diff = now - timestamp;
            if(diff<86400){
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                time = dateFormat.format(new Date(timestamp*1000));
            }
            else if(diff<172800) time = "Ayer";
            else if(diff<604800){
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE");
                time = dateFormat.format(new Date(timestamp*1000));
            }
            else{
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
                time = dateFormat.format(new Date(timestamp*1000));
            }
        }
        return time;
    }

    /**
     * Called with the row's Chat when its silence button is tapped.
     */
    public interface SilenceChatListener{
        public void silenceChat(Chat chat);
    }
}
