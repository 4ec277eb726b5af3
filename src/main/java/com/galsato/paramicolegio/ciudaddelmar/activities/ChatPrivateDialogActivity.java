/*
 * Runs a one-to-one chat screen on QuickBlox for the Chat passed in the intent. onCreate reads the
 * dialog, room, name, call flags and admin id from that Chat, then initChat either starts a
 * session, creates a dialog or loads history into chatMessages, the list the ChatMessageAdapter
 * shows. Typed text and uploaded photos go out through privateChat, followed by a push sent
 * through ChatService. Incoming pushes arrive as broadcasts that are registered only between
 * onResume and onPause. An emoji panel takes the place of the keyboard at the measured keyboard
 * height, and leaving the screen returns the last message and the dialog to the caller.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.auth.QBAuth;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.adapters.ChatMessageAdapter;
import com.galsato.paramicolegio.ciudaddelmar.fragments.emoji.EmojiContainerFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.emoji.IEmojiListener;
import com.galsato.paramicolegio.ciudaddelmar.model.Chat;
import com.galsato.paramicolegio.ciudaddelmar.model.ChatConfig;
import com.galsato.paramicolegio.ciudaddelmar.model.emoji.EmojiObject;
import com.galsato.paramicolegio.ciudaddelmar.permission.PermissionResponse;
import com.galsato.paramicolegio.ciudaddelmar.util.KeyboardUtils;
import com.galsato.paramicolegio.ciudaddelmar.util.Util;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ChatService;
import com.midatix.downloadmanager.DownloadManager;
import com.midatix.downloadmanager.DownloadManagerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Actividad para chatear contra un solo usuario
 */
public class ChatPrivateDialogActivity extends BaseActivity implements View.OnClickListener, QBPrivateChatManagerListener, ChatService.ChatServiceCallback,ChatMessageAdapter.OnPictureChatMessageCallback,IEmojiListener,AbsListView.OnScrollListener,DownloadManagerListener{



    /**
     * Binds the views and listeners, reads the Chat extra, builds the adapter over chatMessages
     * and then starts initChat. The connection listener added here is removed in onDestroy.
     * Without the chat extra the activity finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView is kept in a field because the global layout listener below measures the
        // visible window frame through it.
        rootView = getLayoutInflater().inflate(R.layout.activity_chat_dialog,null);
        setContentView(rootView);


        listConversation = (ListView)findViewById(R.id.listConversation);
        etText=(EditText)findViewById(R.id.etText);
        tvSend=(TextView)findViewById(R.id.tvSend);
        tvEmoji =(ImageView) findViewById(R.id.tvEmoji);
        rlActions = findViewById(R.id.rlActions);
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        tvSend.setOnClickListener(this);
        tvEmoji.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);
        etText.setOnClickListener(this);
        listConversation.setOnScrollListener(this);



        qbChatService=QBChatService.getInstance();
        chatEventellingManager = ChatEventellingManager.getInstance(this);

        // ChatService gets this activity as its callback. Only push and dialog-creation requests
        // are sent through it here, and its result callbacks are empty.
        service = new ChatService(this, this);

        //Si tengo chat ya iniciado




        if(getIntent().hasExtra(EventellingApplication.EXTRA_EVENTELLING_CHAT)){
            chat = getIntent().getParcelableExtra(EventellingApplication.EXTRA_EVENTELLING_CHAT);
            dialog = chat.getQbDialog();
            eventellingChatRoomId = chat.getChatRoomId();
            chatName = chat.getName();
            // Each call flag adds its mask once, so callOptionsMask ends up with the voice flag,
            // the video flag, both or neither. onCreateOptionsMenu tests each one with a bitwise
            // AND to decide which call buttons appear.
            if(chat.isAudioCall()){
                callOptionsMask += EventellingApplication.MASK_VOICE_CALL;
            }
            if(chat.isVideoCall()){
                callOptionsMask += EventellingApplication.MASK_VIDEO_CALL;
            }
            // qbAdminId is the user that createDialog opens a private dialog with when the Chat
            // carries no dialog yet.
            qbAdminId = chat.getQbDialogAdminId();
            sendPushByQB = chat.sendPushByQB();
        }else{
            finish();
        }


        getSupportActionBar().setTitle(chatName);

        if(savedInstanceState!=null){
            if(savedInstanceState.getString(STATE_PHOTO_URI)!=null){
                photoUri= Uri.parse(savedInstanceState.getString(STATE_PHOTO_URI));
            }
            if(savedInstanceState.getSerializable("messages")!=null){
                chatMessages = new ArrayList<>((Collection<? extends QBChatMessage>) savedInstanceState.getSerializable("messages"));
            }
        }



        // chatMessages is the one list shared with the adapter. History loading, sending, uploads
        // and pushes all change it in place and then call notifyDataSetChanged, so it must not be
        // swapped for another list once the adapter holds it.
        chatMessages = new ArrayList<>();
        adapter = new ChatMessageAdapter(this, chatMessages, false,this);
        listConversation.setAdapter(adapter);

        // initChat shows the loading dialog and then chooses between session creation, dialog
        // creation and history loading.
        initChat();

        QBChatService.getInstance().addConnectionListener(chatConnectionListener);


        frgEmojis = findViewById(R.id.frgEmoji);
        // The emoji picker fragment goes into the frgEmoji container. The container's visibility
        // is then toggled by onClick and onBackPressed.
        getSupportFragmentManager().beginTransaction().replace(frgEmojis.getId(), new EmojiContainerFragment()).commit();
        // Estimates the soft keyboard height on every layout pass, so the emoji panel can take the
        // same space when it replaces the keyboard.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // heightDifference is the part of the root view not covered by the visible frame,
                // minus the status bar height when the android status_bar_height dimen is found.
                // Example: root 1920 tall, visible frame 1100 tall and status bar 75 give 1920 -
                // 1100 - 75 = 745.
                int heightDifference = screenHeight - (r.bottom - r.top);


                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDifference -= getResources().getDimensionPixelSize(resourceId);
                }

                // A difference above 100 pixels counts as the keyboard being open. The first such
                // reading subtracts the input row, so with rlActions 120 tall the example stores
                // 625. Later readings keep the larger value, so a second 745 replaces 625.
                // keyboardHeight stays 0 until a reading passes the threshold.
                if (heightDifference > 100) {
                    if(keyboardHeight==0){
                        keyboardHeight=heightDifference - rlActions.getHeight();
                    }else{
                        keyboardHeight = Math.max(keyboardHeight,heightDifference);
                    }
                }
            }
        });






        // The background is downloaded asynchronously, and onDownloadFileFinish shows it once the
        // file is stored locally.
        setBackgroundImage(chat.getBackgroundUrl(this));

        // Opening the conversation counts its messages as read. The global pending chats counter
        // drops by the dialog's unread count, then that count is zeroed, so the dialog returned in
        // onBackPressed reports none.
        if(UserManager.getInstance(this).getPendingItems()!=null && dialog!=null && dialog.getUnreadMessageCount()!=null){
            UserManager.getInstance(this).getPendingItems().decrementChats(dialog.getUnreadMessageCount());
        }

        if(dialog!=null) {
            dialog.setUnreadMessageCount(0);
        }
    }



    /**
     * Listens on the shared chat service connection. Apart from logging, it only acts on a
     * successful reconnection.
     */
    ConnectionListener chatConnectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection xmppConnection) {
            Log.i(TAG, "connected");
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection) {
            Log.i(TAG, "authenticated");
        }

        @Override
        public void connectionClosed() {
            Log.i(TAG, "connectionClosed");
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.i(TAG, "connectionClosedOnError: " + e.getLocalizedMessage());

        }

        @Override
        public void reconnectingIn(int seconds) {
            // Only every fifth second of the reconnect countdown is logged, for example 10 and 5
            // but not 9.
            if (seconds % 5 == 0) {
                Log.i(TAG, "reconnectingIn: " + seconds);
            }
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i(TAG, "reconnectionSuccessful");
            // initChat runs again only for a GROUP type dialog. It is posted to the UI thread
            // because it creates a ProgressDialog.
            if (dialog.getType() == QBDialogType.GROUP) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initChat();
                    }
                });
            }
        }

        @Override
        public void reconnectionFailed(Exception error) {
            Log.i(TAG, "reconnectionFailed: " + error.getLocalizedMessage());

        }
    };

    /**
     * Receives the history requested in generatePrivateChat. The server sends the newest messages
     * first, because of sortDesc on date_sent, so the list is reversed: [m3, m2, m1] becomes [m1,
     * m2, m3] and scrollDown lands on m3. A null or empty result leaves the shown messages as they
     * are. The loading dialog is dismissed on both success and error.
     */
    QBEntityCallbackImpl dialogMessagesCallback = new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
        @Override
        public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {
            Log.d(TAG,"Recibidos mensajes de la conversacion");
            if(messages!=null && !messages.isEmpty()) {


                Collections.reverse(messages);
                // Clearing first makes the loaded page replace whatever was shown, including
                // messages appended locally before the history arrived.
                chatMessages.clear();
                chatMessages.addAll(messages);
                adapter.notifyDataSetChanged();
                scrollDown();

            }
            progressDialog.dismiss();
        }

        @Override
        public void onError(List<String> errors) {
            Log.d(TAG,"Error obteniendo mensajes de la conversacion");
            progressDialog.dismiss();
        }
    };





    /**
     * Removes the listener added in onCreate from the shared QBChatService instance, so that
     * instance no longer calls back into this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        QBChatService.getInstance().removeConnectionListener(chatConnectionListener);
    }

    /**
     * Adds one always-visible action item for each call kind allowed by callOptionsMask. With
     * neither flag set, no call item appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // callOptionsMask: MASK_VOICE_CALL audio call allowed, MASK_VIDEO_CALL video call allowed (set in onCreate)
        if((callOptionsMask & EventellingApplication.MASK_VOICE_CALL) != 0) {
            MenuItem voice = menu.add(0, MENU_ITEM_ID_VOICE, 0, getString(R.string.call));
            voice.setIcon(getResources().getDrawable(R.drawable.ic_call));
            voice.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if((callOptionsMask & EventellingApplication.MASK_VIDEO_CALL) != 0) {
            MenuItem video = menu.add(0, MENU_ITEM_ID_VIDEO, 0, getString(R.string.call));
            video.setIcon(getResources().getDrawable(R.drawable.ic_videocall));
            video.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }



    /**
     * Each call item first registers a PermissionResponse and then requests its permissions. Only
     * allPermissionGranted starts CallActivity, with the opponent id, the chat name and the
     * outgoing call type. A video call needs camera and microphone, a voice call only the
     * microphone. Home behaves like back, so the result intent is still set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean resp = false;
        int id = item.getItemId();

        if(id == MENU_ITEM_ID_VIDEO){
            // The response is registered before checkAllPermission, so it is already in place when
            // the permission result comes back.
            setPermissionResponse(new PermissionResponse() {
                @Override
                public void allPermissionGranted(List<String> permission) {
                    Intent i = new Intent(ChatPrivateDialogActivity.this, CallActivity.class);
                    // opponentId is -1 when no other occupant could be found in the dialog.
                    i.putExtra(EventellingApplication.EXTRA_USER_CHAT_ID,opponentId);
                    i.putExtra(EventellingApplication.EXTRA_USER_CHAT_NAME,chatName);
                    i.putExtra(EventellingApplication.EXTRA_IS_VIDEOCALL,true);
                    i.putExtra(EventellingApplication.EXTRA_CALL_TYPE,EventellingApplication.EXTRA_CALL_TYPE_OUTGOING);
                    startActivity(i);
                }

                @Override
                public void permissionGranted(String permission) {

                }

                @Override
                public void permissionDenied() {

                }
            });



            ArrayList<String> permisos = new ArrayList<>();
            permisos.add(Manifest.permission.CAMERA);
            permisos.add(Manifest.permission.RECORD_AUDIO);
            checkAllPermission(permisos);

            resp =  true;
        }else if(id == MENU_ITEM_ID_VOICE){
            setPermissionResponse(new PermissionResponse() {
                @Override
                public void allPermissionGranted(List<String> permission) {
                    Intent i = new Intent(ChatPrivateDialogActivity.this, CallActivity.class);
                    i.putExtra(EventellingApplication.EXTRA_USER_CHAT_ID,opponentId);
                    i.putExtra(EventellingApplication.EXTRA_USER_CHAT_NAME,chatName);
                    i.putExtra(EventellingApplication.EXTRA_IS_VIDEOCALL,false);
                    i.putExtra(EventellingApplication.EXTRA_CALL_TYPE,EventellingApplication.EXTRA_CALL_TYPE_OUTGOING);
                    startActivity(i);
                }

                @Override
                public void permissionGranted(String permission) {

                }

                @Override
                public void permissionDenied() {

                }
            });
            ArrayList<String> permisos = new ArrayList<>();
            permisos.add(Manifest.permission.RECORD_AUDIO);
            checkAllPermission(permisos);
            resp =  true;
        }else if(id==MENU_ITEM_ID_IMAGE){
            showTakePictureDialog();
            resp = true;
        }else if(id == android.R.id.home){
            onBackPressed();
            return true;
        }else{
            resp =  super.onOptionsItemSelected(item);
        }


        return resp;
    }


    /**
     * Offers two picture sources. Index 0 opens the camera and index 1 the gallery, matching the
     * order of the two labels. The picture then comes back through onActivityResult.
     */
    private void showTakePictureDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.get_picture_from))
                .setItems(new String[]{getString(R.string.camera),getString(R.string.gallery)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if(which == 0){
                            getPictureFromCamera();
                        }else if(which == 1){
                            getPictureFromGallery();
                        }else{
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Back first closes an open emoji panel and anchors the input row to the bottom again. Only a
     * press with the panel closed leaves the screen. On leaving, the caller gets the adapter's
     * last message text and time plus the dialog, which may have been created here, as an OK
     * result.
     */
    @Override
    public void onBackPressed() {
        if(frgEmojis.getVisibility() == View.VISIBLE){
            frgEmojis.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)rlActions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvEmoji.setImageResource(R.drawable.ic_smiling);
        }else{
            Intent i = new Intent();
            i.putExtra(EventellingApplication.EXTRA_MESSAGE,adapter.getLastMessageText());
            i.putExtra(EventellingApplication.EXTRA_MESSAGE_TIME,adapter.getLastMessageTime());
            i.putExtra(EventellingApplication.EXTRA_DIALOG, dialog);
            setResult(RESULT_OK,i);
            super.onBackPressed();
        }


    }

    /**
     * Receivers are registered only while the activity is in front and are unregistered in
     * onPause. Chat pushes come through LocalBroadcastManager, while the dialogs-loaded signal is
     * a regular context broadcast, so each is unregistered through the same mechanism that
     * registered it.
     */
    @Override
    protected void onResume(){
        super.onResume();
        IntentFilter filter = new IntentFilter(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT);
        LocalBroadcastManager.getInstance(this).registerReceiver(br, filter);

        IntentFilter filter1 = new IntentFilter(EventellingApplication.ACTION_DIALOGS_LOADED);
        registerReceiver(brDialog, filter1);
    }

    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        unregisterReceiver(brDialog);
        super.onPause();

    }



    /**
     * Prepares the conversation behind a non-cancelable loading dialog. Without a valid chat user
     * it only starts a session through the manager's callback. With a valid user it creates the
     * dialog when the Chat carried none, otherwise it loads the history. The opponent id is
     * computed first and stays -1 while there is no dialog.
     */
    private void initChat(){


        opponentId = getOpponentIDForPrivateDialog();

        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);

        ChatConfig chatConfig = chatEventellingManager.getChatConfig();
        existsUser = chatConfig.hasUserValid();

        if(!existsUser){
            QBAuth.createSession(chatEventellingManager.createSessionCallback);
        }else{
            if(dialog==null){
                createDialog();
            }else{
                generatePrivateChat(true);
            }
        }

    }



    /**
     * Creates a private dialog with qbAdminId. On success the dialog is stored in the manager and
     * in this activity, and the chat room is told its id through ChatService. The opponent id is
     * then recomputed now that occupants are known. Finally generatePrivateChat(false) closes the
     * loading dialog without asking for history. On error the loading dialog closes and a toast
     * appears.
     */
    private void createDialog() {
        qbChatService.getPrivateChatManager().createDialog(qbAdminId, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog result, Bundle params) {
                chatEventellingManager.setQBDialogToChat(opponentId, result);
                dialog = result;

                service.newDialogCreated(eventellingChatRoomId,result.getDialogId(),chatEventellingManager.getUser().getId().toString());

                opponentId = getOpponentIDForPrivateDialog();
                generatePrivateChat(false);
            }

            @Override
            public void onError(List<String> errors) {

                Log.e(TAG, "Error");
                for (String error : errors) {
                    Log.d(TAG, error);
                }

                progressDialog.dismiss();
                Toast.makeText(ChatPrivateDialogActivity.this, R.string.cannot_create_chat,Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Fetches the chat object for the dialog from the manager; sendMessage and uploadFile use it
     * later. It then either requests up to 100 messages, newest first, or skips the request for a
     * dialog that was just created.
     */
    private void generatePrivateChat( boolean searchMessages) {
        privateChat = (QBPrivateChat) chatEventellingManager.getQBChat(dialog.getDialogId());

        final QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setPagesLimit(100);
        requestBuilder.sortDesc("date_sent");

        if(searchMessages){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QBChatService.getDialogMessages(dialog, requestBuilder, dialogMessagesCallback);
                }
            });
        }else{
            // A new dialog has no history: the messages already shown stay.
            dialogMessagesCallback.onSuccess(new ArrayList<QBChatMessage>(), null);
        }
    }


    /**
     * Selects the last row so the newest message is visible. With an empty list the position
     * passed is -1.
     */
    private void scrollDown() {
        listConversation.setSelection(listConversation.getCount() - 1);
    }


    /**
     * Returns the first occupant whose id differs from the logged-in chat user, or -1 when there
     * is no dialog or no other occupant. Example: occupants [7, 12] with current user 7 give 12.
     */
    private Integer getOpponentIDForPrivateDialog()
    {
        Integer opponentID = -1;

        if (null != dialog) {
            for (Integer userID : dialog.getOccupants()) {
                // Find the other user
                if (!userID.equals(qbChatService.getUser().getId())) {
                    opponentID = userID;
                    break;
                }
            }
        }
        return opponentID;
    }







    @Override
    public void chatCreated(QBPrivateChat qbPrivateChat, boolean createdLocally) {

    }

    @Override
    public void operationResult(boolean ok) {

    }

    /**
     * Handles the send button, emoji toggle, text field and photo button in one place, telling
     * them apart by view id. Empty text is never sent.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==tvSend.getId()){
            String messageText = etText.getText().toString();
            if(!TextUtils.isEmpty(messageText)){
                sendMessage(messageText);
            }
        }else if(v.getId()==tvEmoji.getId()){
            // With the panel open, the toggle closes it and brings the keyboard back. Otherwise it
            // hides the keyboard and shows the panel at the measured keyboard height, when one is
            // known. addRule with 0 removes ALIGN_PARENT_BOTTOM, so the input row sits above the
            // panel instead of at the bottom of the screen.
            if(frgEmojis.getVisibility() == View.VISIBLE){
                frgEmojis.setVisibility(View.GONE);
                KeyboardUtils.showKeyboard(this);
                ((RelativeLayout.LayoutParams)rlActions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                tvEmoji.setImageResource(R.drawable.ic_smiling);
            }else{
                KeyboardUtils.hideKeyboard(this);
                if(keyboardHeight > 0) {
                    frgEmojis.getLayoutParams().height=keyboardHeight;
                }
                frgEmojis.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams)rlActions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                tvEmoji.setImageResource(R.drawable.ic_keyboard);
                scrollDown();
            }
        }else if(v.getId()==etText.getId()){
            // Tapping the text field while the panel is open closes the panel and anchors the
            // input row to the bottom again, leaving room for the keyboard.
            if(frgEmojis.getVisibility() == View.VISIBLE){
                frgEmojis.setVisibility(View.GONE);
                tvEmoji.setImageResource(R.drawable.ic_smiling);
                ((RelativeLayout.LayoutParams)rlActions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }else if(v.getId()==ivPhoto.getId()){
            showTakePictureDialog();
        }
    }



    /**
     * Sends a text message with save_to_history set to "1" and the send time in seconds, so
     * 1234567 ms becomes 1234. The push goes out only after the chat send succeeds. A send failure
     * or a missing chat shows a toast and returns early, so the text stays in the field and
     * nothing is added to the list. On success the field is cleared and the message is appended
     * and scrolled into view.
     */
    private void sendMessage(String messageText) {

        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody(messageText);
        chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1");
        chatMessage.setDateSent(new Date().getTime() / 1000);

        if (null != privateChat) {
            try {
                privateChat.sendMessage(chatMessage);
                sendPush(messageText);
            } catch (XMPPException e) {
                e.printStackTrace();
                Toast.makeText(ChatPrivateDialogActivity.this, "Error mandando mensaje", Toast.LENGTH_LONG).show();
                return;
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                Toast.makeText(ChatPrivateDialogActivity.this, "Error mandando mensaje", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(ChatPrivateDialogActivity.this, "Join unsuccessful", Toast.LENGTH_LONG).show();
            return;
        }

        etText.setText("");

        chatMessages.add(chatMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                scrollDown();
            }
        });

        // A loading dialog that is still open, for example from history loading, is closed once a
        // message has been sent.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }


    /**
     * Pushes to the opponent for this room and dialog. The text is prefixed with the sender's chat
     * user name and a colon, so user name N with text hi gives "N: hi".
     */
    private void sendPush(String messageText){
        service.sendPush(eventellingChatRoomId, dialog.getDialogId(),String.valueOf(opponentId), chatEventellingManager.getChatConfig().getChatUserName()+": " + messageText);
    }


    @Override
    public void onChatConfigResult(ChatConfig chatConfig){

    }

    @Override
    public void onChatsResult(List<Chat> chats) {

    }

    @Override
    public void onChatServiceError(String error) {

    }

    @Override
    public void onUsernamesResult(Map<Integer, String> usernames) {

    }

    @Override
    public void onDialogCreateResult(String message) {

    }


    /**
     * Asks for the camera permission. Once it is granted, the camera opens and the target Uri is
     * kept in photoUri for onActivityResult. A single-permission check answers through
     * permissionGranted, so allPermissionGranted stays empty.
     */
    private void getPictureFromCamera(){
        setPermissionResponse(new PermissionResponse() {
            @Override
            public void allPermissionGranted(List<String> permission) {

            }

            @Override
            public void permissionGranted(String permission) {
                photoUri = Util.openIntentCamera(ChatPrivateDialogActivity.this, getString(R.string.pictures_folder_name));
            }

            @Override
            public void permissionDenied() {

            }
        });
        checkPermission(Manifest.permission.CAMERA);

    }

    /**
     * Follows the same flow for the gallery, which needs read access to external storage. The
     * chosen image arrives in onActivityResult as the intent data.
     */
    private void getPictureFromGallery(){
        setPermissionResponse(new PermissionResponse() {
            @Override
            public void allPermissionGranted(List<String> permission) {

            }

            @Override
            public void permissionGranted(String permission) {
                Util.openIntentGallery(ChatPrivateDialogActivity.this, "Seleccionar desde:");
            }

            @Override
            public void permissionDenied() {

            }
        });
        checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Handles only OK results. A camera picture is read from photoUri and re-encoded into the same
     * file, while a gallery picture is re-encoded into a new file. In both cases the loading
     * dialog opens first and uploadFile's callbacks close it. Any other request code leaves file
     * null, so nothing is uploaded.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(resultCode==RESULT_OK){
            File file = null;
            // REQUEST_CODE_CAMERA: foto de la camara, REQUEST_CODE_GALLERY: imagen de la galeria
            if(requestCode == Util.REQUEST_CODE_CAMERA){

                progressDialog = ProgressDialog.show(ChatPrivateDialogActivity.this, null, getString(R.string.loading), true, false);

                file = new File(photoUri.getPath());
                Bitmap bmpOriginal = Util.getCamBitmap(this, photoUri);
                createUploadFile(file, bmpOriginal);
            }else if(requestCode == Util.REQUEST_CODE_GALLERY){

                progressDialog = ProgressDialog.show(ChatPrivateDialogActivity.this, null, getString(R.string.loading), true, false);

                photoUri = data.getData();
                // la subida va a un fichero nuevo de la carpeta de imagenes: la imagen elegida no se toca
                file = Util.createExternalFile(this, getString(R.string.pictures_folder_name));
                Bitmap bmpOriginal = Util.getGalleryBitmap(this, photoUri);
                createUploadFile(file,bmpOriginal);
            }
            if(file!=null){
                uploadFile(file);
            }
        }
    }





    /**
     * photoUri is saved because the camera can return to a recreated activity. onCreate reads the
     * value back with Uri.parse.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(photoUri!=null){
            outState.putString(STATE_PHOTO_URI, photoUri.getPath());
        }
    }


    /**
     * Re-encodes the bitmap as JPEG at quality 70 and writes the bytes over the given file. Write
     * errors are only printed.
     */
    private void createUploadFile(File file, Bitmap bmpOriginal) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmpOriginal.compress(Bitmap.CompressFormat.JPEG, 70, bos);

        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file to QuickBlox content storage, then sends a message with a "photo"
     * attachment carrying the file id and public URL. The localized image label serves as both
     * body and push text. As in sendMessage, the message joins the list only after the send
     * succeeds. The loading dialog is dismissed on every path.
     */
    private void uploadFile(File file) {

        QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle bundle) {
                QBChatMessage chatMessage = new QBChatMessage();
                chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1");

                QBAttachment attachment = new QBAttachment("photo");
                attachment.setId(qbFile.getId().toString());
                attachment.setUrl(qbFile.getPublicUrl());
                chatMessage.addAttachment(attachment);

                chatMessage.setBody(getString(R.string.image));
                chatMessage.setDateSent(new Date().getTime() / 1000);

                if (null == privateChat) {
                    progressDialog.dismiss();
                    Toast.makeText(ChatPrivateDialogActivity.this, "Join unsuccessful", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    privateChat.sendMessage(chatMessage);

                    sendPush(getString(R.string.image));
                    chatMessages.add(chatMessage);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            scrollDown();
                        }
                    });



                } catch (XMPPException e) {
                    Log.e(TAG,"Error mandando mensaje");
                    Toast.makeText(ChatPrivateDialogActivity.this, "Error mandando mensaje", Toast.LENGTH_LONG).show();
                } catch (SmackException.NotConnectedException e) {
                    Log.e(TAG,"Error mandando mensaje");
                    Toast.makeText(ChatPrivateDialogActivity.this, "Error mandando mensaje", Toast.LENGTH_LONG).show();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onError(List<String> errors) {
                Log.d(TAG, "Error subiendo fichero");
                progressDialog.dismiss();
                Toast.makeText(ChatPrivateDialogActivity.this, "Error subiendo fichero",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens PictureActivity for an image message tapped in the adapter, titled with the chat name.
     */
    @Override
    public void onPictureChatMessageClick(String url) {
        Intent i = new Intent(this, PictureActivity.class);
        i.putExtra(EventellingApplication.EXTRA_URL,url);
        i.putExtra(EventellingApplication.EXTRA_TITLE,chatName);
        startActivity(i);
    }

    /**
     * Dispatches a soft-keyboard delete key-down event, so the text field deletes as the
     * keyboard's backspace key does.
     */
    @Override
    public void onDeleteCharSelected() {
        KeyEvent event = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        etText.dispatchKeyEvent(event);
    }

    /**
     * Inserts the emoji at the selection start, then places the cursor after the last character of
     * the text.
     */
    @Override
    public void onEmojiSelected(EmojiObject emojiObject) {
        int position = etText.getSelectionStart();
        etText.setText(etText.getText().insert(position,emojiObject.getEmoji()));
        etText.setSelection(etText.getText().length());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * The scroll callback only logs positions and does not load more messages.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.d(TAG, "firstVisibleItem " + firstVisibleItem + "visibleItemCount "+ visibleItemCount +"totalItemCount " + totalItemCount);
    }


    /**
     * Queues a single background download under a random id. A null URL leaves the background
     * untouched.
     */
    private void setBackgroundImage(String url){
        if(url!=null){
            DownloadManager downloadManager = new DownloadManager(this,this);
            downloadManager.addDownloadable(Math.abs(new Random().nextLong()), url,chat.getBackgroundFilename(this));
            downloadManager.execute();
        }
    }

    @Override
    public void onDownloadFileFinish(long downloadFile, String localPath) {
        ivBackground.setImageURI(Uri.parse(localPath));
    }

    @Override
    public void onDownloadFileProgress(long downloadFileId, int progress) {

    }

    @Override
    public void allFilesDownloaded(List<Long> downloadsError) {

    }

    /**
     * A configuration change delivered here, rather than one that recreates the activity, fetches
     * and sets the background again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setBackgroundImage(chat.getBackgroundUrl(this));
    }



    /**
     * Ids of the action items, matched by item id in onOptionsItemSelected.
     */
    public static final int MENU_ITEM_ID_IMAGE = 11223;
    public static final int MENU_ITEM_ID_VIDEO = 11222;
    public static final int MENU_ITEM_ID_VOICE = 11221;

    /**
     * Bundle key that keeps photoUri across recreation.
     */
    public static final String STATE_PHOTO_URI = "state_photo_uri";




    private static final String TAG = ChatPrivateDialogActivity.class.getSimpleName();
    /**
     * Message property set to "1" on every message sent from this screen, text or photo.
     */
    private final String PROPERTY_SAVE_TO_HISTORY = "save_to_history";


    private ListView listConversation;

    private QBPrivateChatManager privateChatManager;
    /**
     * Chat for the current dialog, set in generatePrivateChat. sendMessage and uploadFile refuse
     * to send while it is null.
     */
    private QBPrivateChat privateChat;


    private EditText etText;


    private TextView tvSend;

    /**
     * Shared loading dialog. initChat and onActivityResult create it; the history,
     * dialog-creation, upload, send and dialogs-loaded paths dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Current dialog, taken from the intent Chat or set by createDialog. It is null until one
     * exists.
     */
    private QBDialog dialog;
    private ChatMessageAdapter adapter;
    /**
     * The other participant, or -1 while unknown.
     */
    private Integer opponentId;
    private boolean existsUser;
    private ChatEventellingManager chatEventellingManager;
    private QBChatService qbChatService;
    private List<QBChatMessage> chatMessages;

    private ImageView ivPhoto;

    private ImageView ivBackground;


    private ImageView tvEmoji;
    /**
     * Uri of the camera target file or of the chosen gallery image.
     */
    private Uri photoUri;

    private ChatService service;
    private int eventellingChatRoomId;
    private String chatName;
    private boolean keyboardVisible = false;

    /**
     * Measured keyboard height in pixels, 0 until a reading passes the threshold.
     */
    private int keyboardHeight;
    private View rootView;

    private Chat chat;
    private String pendingMessage;

    private View frgEmojis;
    private View rlActions;

    /**
     * Handles chat pushes delivered locally while the screen is in front. A push for this dialog,
     * or one without a dialog id, clears the chat notification. When the push carries a message,
     * that message is appended along with any attachment the manager holds for its id.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT)){

                String dialogID;
                if(intent.hasExtra(EventellingApplication.EXTRA_CHAT_DIALOG_ID)){
                    dialogID = intent.getExtras().getString(EventellingApplication.EXTRA_CHAT_DIALOG_ID);
                }else{
                    // A missing dialog id becomes an empty string, which the check below treats as
                    // this conversation.
                    dialogID = "";
                }

                Log.d(TAG, "Push de conversaci\u00f3n: " + dialogID);


                if((dialog!=null && String.valueOf(dialog.getDialogId()).equals(dialogID)) || dialogID.isEmpty()){
                    Log.d(TAG,"Es mi conversaci\u00f3n, borro la notificaci\u00f3n");

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(EventellingApplication.GCM_NOTIFICATION_CHAT_ID);

                    if(intent.hasExtra(EventellingApplication.EXTRA_CHAT_QB_MESSAGE)){

                        QBChatMessage qbChatMessage  = (QBChatMessage) intent.getExtras().getSerializable(EventellingApplication.EXTRA_CHAT_QB_MESSAGE);
                        QBAttachment qbAttachment = chatEventellingManager.getAttachment(qbChatMessage.getId());
                        if(qbAttachment!=null){
                            qbChatMessage.addAttachment(qbAttachment);
                        }
                        chatMessages.add(qbChatMessage);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                scrollDown();
                            }
                        });



                    }
                }
            }

        }
    };



    /**
     * Answers the dialogs-loaded broadcast. When the extra says a dialog exists, or is absent, a
     * dialog is created. Otherwise an error alert appears, but only while the loading dialog is
     * still showing.
     */
    private BroadcastReceiver brDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(EventellingApplication.ACTION_DIALOGS_LOADED)) {
                boolean hasDialog  =  intent.getBooleanExtra(EventellingApplication.EXTRA_HAS_DIALOG,true);
                if(hasDialog){
                    createDialog();
                }else{
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                        AlertDialog alertDialog = new AlertDialog.Builder(ChatPrivateDialogActivity.this)
                                .setTitle(getString(R.string.error))
                                .setPositiveButton(getString(android.R.string.ok), null)
                                .setMessage(R.string.error_getting_chats).create();
                        alertDialog.show();
                    }
                }
            }

        }
    };

    /**
     * Bit mask of allowed call kinds, built in onCreate and read in onCreateOptionsMenu.
     */
    private int callOptionsMask;
    /**
     * User id that createDialog opens the private dialog with.
     */
    private int qbAdminId;

    private boolean sendPushByQB;
}
