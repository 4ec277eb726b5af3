/*
 * Shows the user's chat dialogs in a swipeable list and keeps it in step with the shared chat
 * manager. A load runs at view creation and again on the refresh menu item, and the manager
 * answers through onDialogsResult. A progress dialog covers each load or silence request and is
 * dismissed in the callbacks or in onDestroy. Tapping a row opens a group or private dialog screen
 * for result, and the returned last message updates that row and the home menu. Silencing is
 * requested by the adapter through this fragment, and operationResult flips the flag of the
 * remembered chat.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.model.QBUser;
import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.activities.ChatGroupDialogActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.ChatPrivateDialogActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.adapters.ChatAvailableListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.model.Chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatFragment extends BaseFragment implements ChatEventellingManager.IChatEventellingObserver , ChatAvailableListAdapter.SilenceChatListener
{

    private static final String TAG = ChatFragment.class.getSimpleName();

    private ProgressDialog progressDialog;
    private SwipeListView listChats;
    private TextView tvNoChats;
    private ChatAvailableListAdapter adapter;
    private ChatEventellingManager chatEventellingManager;
    /**
     * Same list object the adapter was built with, so onDialogsResult refills it in place instead
     * of replacing it, and click positions index it directly.
     */
    private List<Chat> chats;
    /**
     * Chat whose silence request is pending; set in silenceChat and read in operationResult.
     */
    private Chat chatToSilence;

    /**
     * Fills the title and menu icon fields that BaseFragment's getters return; a Context is needed
     * only to resolve the title string.
     */
    public static ChatFragment newInstance(Context context) {
        ChatFragment fragment = new ChatFragment();
        fragment.title = context.getString(R.string.chat);
        fragment.menuIconRes = R.drawable.menu_chat;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        listChats = (SwipeListView) view.findViewById(R.id.listChats);
        tvNoChats = (TextView) view.findViewById(R.id.tvNoChatsAvailable);

        chats = new ArrayList<>();
        // This fragment is passed as the SilenceChatListener, so the adapter's silence actions
        // come back to silenceChat.
        adapter = new ChatAvailableListAdapter(getActivity(), chats, this);
        listChats.setAdapter(adapter);
        // Set offsetLeft just after layout initialized
        listChats.post(new Runnable() {
            @Override
            public void run() {
                // For example, with a parent width of 1080px, an item-height dimension of 144px, a
                // left padding of 24px and 14dp being 42px at density 3, the offset is
                // 1080-144-24-42 = 870.
                listChats.setOffsetLeft(getOffsetSwipeListItem());
            }
        });

        listChats.setSwipeListViewListener(new ChatFragment.OnChatSelectedClickListener());


        // Dismissed by onDialogsResult once the manager answers; this fragment is passed as the
        // observer.
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
        chatEventellingManager = ChatEventellingManager.getInstance(getActivity());
        chatEventellingManager.getDialogsWithUsers(this);

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Gives the swipe offset that leaves room for the row's buttons: parent width minus the
     * item-height dimension, the parent's left padding and 14dp; returns 0 when the fragment is
     * not added, because getResources would fail.
     */
    private int getOffsetSwipeListItem() {
        int offset = 0;
        if (isAdded()) {
            int padding = ((RelativeLayout)listChats.getParent()).getPaddingLeft();
            int width = ((RelativeLayout)listChats.getParent()).getWidth();
            int widthOffset = getResources().getDimensionPixelOffset(R.dimen.listitem_resource_height);
            // The dp-to-pixel conversion is truncated by the int cast.
            int buttonsPaddings = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
            offset = width - widthOffset - padding - buttonsPaddings;
        }

        return offset;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_list_news, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeats the load from onCreateView with a new progress dialog; the item still falls
        // through to super, so its return value is the result.
        if (item.getItemId() == R.id.menu_update) {
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
            chatEventellingManager = ChatEventellingManager.getInstance(getActivity());
            chatEventellingManager.getDialogsWithUsers(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_CHAT is the request code used when a dialog is opened on click. All three extras must be
        // present, otherwise the result is ignored.
        if (requestCode == EventellingApplication.REQUEST_CODE_CHAT && resultCode == Activity.RESULT_OK) {
            // The extras are read from the intent of the opened dialog screen.
            if (data.hasExtra(EventellingApplication.EXTRA_MESSAGE)
                    && data.hasExtra(EventellingApplication.EXTRA_DIALOG)
                    && data.hasExtra(EventellingApplication.EXTRA_MESSAGE_TIME)) {
                String lastMessage = data.getExtras().getString(EventellingApplication.EXTRA_MESSAGE);
                long lastMessageTime = data.getExtras().getLong(EventellingApplication.EXTRA_MESSAGE_TIME);
                // The dialog object read from the extras tells the adapter which row gets the new
                // last message and time.
                QBDialog dialog = (QBDialog)data.getExtras().get(EventellingApplication.EXTRA_DIALOG);
                adapter.setLastMessage(dialog, lastMessage, lastMessageTime);
                adapter.notifyDataSetChanged();

                // The host must be a HomeActivity, or this cast throws.
                HomeActivity homeActivity = (HomeActivity)getActivity();
                homeActivity.updateMenu();
            }
        }
    }

    @Override
    public void onDialogsResult(List<Chat> chats, Map<Integer , QBUser> users) {
        // A null or empty result leaves the previously shown chats in the list and only shows the
        // no-chats label.
        if (chats != null && !chats.isEmpty()) {
            this.chats.clear();
            this.chats.addAll(chats);
            adapter.setDialogsUsers(users);
            adapter.notifyDataSetChanged();
            tvNoChats.setVisibility(View.GONE);
        } else {
            tvNoChats.setVisibility(View.VISIBLE);
        }

        // The callback can arrive after the fragment has been detached, so the dialog is dismissed
        // only while it is added.
        if (isAdded() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void operationResult(boolean result) {
        // The local flag is toggled only when the server call succeeded, so the list shows the new
        // state without another load.
        if (result && chatToSilence != null) {
            chatToSilence.setSilenced(!chatToSilence.isSilenced());
            adapter.notifyDataSetChanged();
        }
        if (isAdded() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    /**
     * Cancels notification GCM_NOTIFICATION_CHAT_ID and redraws the list whenever a push broadcast arrives while the
     * fragment is resumed.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT)) {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(EventellingApplication.GCM_NOTIFICATION_CHAT_ID);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is active only while
        // resumed; it is registered with the app's LocalBroadcastManager, where the app sends
        // the pushes.
        IntentFilter filter = new IntentFilter(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, filter);
    }

    @Override
    public void onPause() {
        // Unregistered before super so that no broadcast reaches the receiver after the fragment
        // leaves the resumed state.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a still-pending load from leaving its dialog window attached to a
        // finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void silenceChat(Chat chat) {
        // Indeterminate and not cancelable, so the user cannot leave the silence request; only
        // operationResult or onDestroy close it.
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, false);
        chatToSilence = chat;
        // Relies on chatEventellingManager having been set in onCreateView.
        chatEventellingManager.silenceChat(chat, this);
    }

    // Class that intercepts clicks over items of the list of available chats
    private class OnChatSelectedClickListener extends BaseSwipeListViewListener {
        @Override
        public void onClickFrontView(int position) {
            super.onClickFrontView(position);

            // The position maps straight to chats because the adapter shows that same list.
            Chat chat = chats.get(position);

            Intent intent = new Intent();
            // Group and private dialogs open different activities; the request code REQUEST_CODE_CHAT must
            // match onActivityResult.
            if (chat.getChatType() == QBDialogType.GROUP.getCode()) {
                intent.setClass(getActivity(), ChatGroupDialogActivity.class);
            } else if (chat.getChatType() == QBDialogType.PRIVATE.getCode()) {
                intent.setClass(getActivity(), ChatPrivateDialogActivity.class);
            }
            // The chat goes along as an extra, and REQUEST_CODE_CHAT routes the result back to
            // onActivityResult.
            intent.putExtra(EventellingApplication.EXTRA_EVENTELLING_CHAT, chat);
            startActivityForResult(intent, EventellingApplication.REQUEST_CODE_CHAT);
        }
    }
}
