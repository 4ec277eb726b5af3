/*
 * Shows one group chat conversation. It reads the chat from the launching intent and loads up to
 * 100 stored messages, newest first, reversing them into the chatMessages list that backs the
 * ChatMessageAdapter. Messages the user sends, and messages that arrive by local push broadcast,
 * are appended to that same list. Text and photo messages go out through the group chat object
 * taken from ChatEventellingManager, and each successful send is followed by a group push through
 * ChatService. An emoji panel takes the soft keyboard's place, sized from a keyboard height
 * measured by a layout listener. On back, the last message text, its time and the dialog are
 * returned to the caller.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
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
 * Acts as the callback target for ChatService results, picture taps in the message adapter, the
 * emoji picker and background downloads. Callbacks that need no handling here are left empty.
 */
public class ChatGroupDialogActivity extends BaseActivity implements View.OnClickListener,
        ChatService.ChatServiceCallback,
        ChatMessageAdapter.OnPictureChatMessageCallback,IEmojiListener,DownloadManagerListener{

    private static final String TAG = ChatGroupDialogActivity.class.getSimpleName();
    /**
     * Set to "1" on every outgoing message, text or photo, as the chat server's save-to-history
     * flag, so initChat can read the message back on a later visit.
     */
    private final String PROPERTY_SAVE_TO_HISTORY = "save_to_history";
    public static final int MENU_ITEM_ID_IMAGE = 11223;

    private Chat chat;
    private QBDialog dialog;
    /**
     * Room id for the app's own backend. It is passed to ChatService for participant names and
     * pushes, alongside the dialog's id.
     */
    private int chatRoomId;
    private String chatName ="";
    private View rootView;
    private ListView listConversation;
    private EditText etText;
    private TextView tvSend;
    private ImageView tvEmoji;
    private ImageView ivPhoto;
    private View rlActions;
    private ProgressDialog progressDialog;
    private ImageView ivBackground;


    private QBGroupChat groupChat;
    private QBGroupChatManager groupChatManager;
    /**
     * The same list instance given to the adapter in onCreate. It is only changed in place with
     * add, clear and addAll, each time followed by notifyDataSetChanged; assigning a new list here
     * would detach it from the adapter.
     */
    private List<QBChatMessage> chatMessages;
    private ChatMessageAdapter adapter;
    private QBChatService qbChatService;
    private ChatService chatService;
    /**
     * Set when the camera is opened and read back in onActivityResult. A gallery pick overwrites
     * it with the picked content uri.
     */
    private Uri photoUri;
    private View frgEmojis;
    /**
     * In pixels. It stays 0 until the layout listener first sees the keyboard, and after that it
     * can only grow.
     */
    private int keyboardHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated by hand so the root view is kept and can be measured by the
        // global layout listener below.
        rootView = getLayoutInflater().inflate(R.layout.activity_chat_dialog, null);
        setContentView(rootView);

        listConversation = (ListView) findViewById(R.id.listConversation);
        etText = (EditText) findViewById(R.id.etText);
        tvSend = (TextView) findViewById(R.id.tvSend);
        tvEmoji = (ImageView) findViewById(R.id.tvEmoji);
        rlActions = findViewById(R.id.rlActions);
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        tvSend.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);
        tvEmoji.setOnClickListener(this);
        etText.setOnClickListener(this);

        qbChatService = QBChatService.getInstance();

        // The chat parcelable supplies the dialog, the backend room id, the title and later the
        // background URL.
        if(getIntent().hasExtra(EventellingApplication.EXTRA_EVENTELLING_CHAT)){
            chat = getIntent().getParcelableExtra(EventellingApplication.EXTRA_EVENTELLING_CHAT);
            dialog = chat.getQbDialog();
            chatRoomId = chat.getChatRoomId();
            chatName = chat.getName();
        }else{
            finish();
        }

        getSupportActionBar().setTitle(chatName);

        chatMessages = new ArrayList<QBChatMessage>();
        adapter = new ChatMessageAdapter(this, chatMessages, true, this);

        listConversation.setAdapter(adapter);
        initChat();

        qbChatService.getInstance().addConnectionListener(chatConnectionListener);

        frgEmojis = findViewById(R.id.frgEmoji);
        // The emoji picker lives in the frgEmoji container. Whether the panel is open is judged
        // only by this container's visibility, in onBackPressed and onClick.
        getSupportFragmentManager().beginTransaction().replace(frgEmojis.getId(), new EmojiContainerFragment()).commit();


        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // Height of the whole window's root view. The visible frame below is compared
                // against it to find how much is covered.
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int heightDifference = screenHeight - (r.bottom- r.top);

                // The status bar height is looked up by resource name. When the lookup returns 0,
                // nothing is subtracted.
                int resourceId = getResources()
                        .getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDifference -= getResources().getDimensionPixelSize(resourceId);
                }

                // Differences of 100 px or less are taken as not being a keyboard. Example: root
                // 1920, visible 0..1000 gives 920, minus a 60 status bar gives 860. On the first
                // pass, with an action bar of 120, keyboardHeight = 860 - 120 = 740. A later pass
                // of 860 gives max(740, 860) = 860.
                if (heightDifference > 100) {
                    if(keyboardHeight == 0){
                        keyboardHeight = heightDifference - rlActions.getHeight();
                    }else{
                        keyboardHeight = Math.max(keyboardHeight,heightDifference);
                    }
                    Log.d(TAG, "-------------------> " + keyboardHeight);
                }
            }
        });

        // The background is downloaded from the chat's URL and shown when onDownloadFileFinish
        // fires.
        setBackgroundImage(chat.getBackgroundUrl(this));

        // This dialog's unread count is taken off the app-wide pending chat counter. Zeroing it
        // below means the dialog returned in onBackPressed carries 0 unread.
        if(UserManager.getInstance(this).getPendingItems() != null && dialog != null && dialog.getUnreadMessageCount() != null) {
            UserManager.getInstance(this).getPendingItems().decrementChats(dialog.getUnreadMessageCount());
        }
        if(dialog != null) {
            dialog.setUnreadMessageCount(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with addConnectionListener in onCreate, so the chat service stops calling into
        // this finished screen.
        qbChatService.getInstance().removeConnectionListener(chatConnectionListener);

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoji panel and puts the action bar back at the bottom. Only a
        // second back leaves the screen.
        if(frgEmojis.getVisibility() == View.VISIBLE){
            frgEmojis.setVisibility(View.GONE);

            ((RelativeLayout.LayoutParams)rlActions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvEmoji.setImageResource(R.drawable.ic_smiling);
        }else{
            // Result for the caller: the adapter's last message text and time, plus the dialog
            // whose unread count onCreate set to 0.
            Intent intent = new Intent();
            intent.putExtra(EventellingApplication.EXTRA_MESSAGE,adapter.getLastMessageText());
            intent.putExtra(EventellingApplication.EXTRA_MESSAGE_TIME,adapter.getLastMessageTime());
            intent.putExtra(EventellingApplication.EXTRA_DIALOG,dialog);
            setResult(RESULT_OK,intent);
            super.onBackPressed();
        }

    }

    /**
     * ChatService is created lazily. The push text is the chat user name, a colon and the message:
     * user name U and text hello give "U: hello".
     */
    private void sendPush(String messageText){
        if(chatService == null){
            chatService = new ChatService(this,this);
        }

        chatService.sendGroupPush(chatRoomId, dialog.getDialogId(),
                ChatEventellingManager.getInstance(this).getChatConfig().getChatUserName() + ": " + messageText);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled as back, so the same result intent is set. Every other item goes to the
        // superclass.
        boolean result = true;

        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Item index 0 is the camera and 1 is the gallery. Any other index, or cancel, just dismisses
     * the dialog.
     */
    private void showTakePictureDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.get_picture_from))
                .setItems(new String[]{
                        getString(R.string.camera),
                        getString(R.string.gallery)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            getPictureFromCamera();
                        } else if (which == 1) {
                            getPictureFromGallery();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT);

        // Registered in onResume and unregistered in onPause, so pushes reach this screen only
        // while it is in the foreground. It is registered with the app's LocalBroadcastManager,
        // where the app sends them, so other apps cannot reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(br, filter);
    }

    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        super.onPause();
    }


    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the chat push action is handled, matching the filter registered in onResume.
            if (intent.getAction().equals(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT)) {

                // Without the dialog id extra this stays empty, and an empty id is treated below
                // as belonging to this conversation.
                String dialogId = "";
                if(intent.hasExtra(EventellingApplication.EXTRA_CHAT_DIALOG_ID)){
                    dialogId = intent.getExtras().getString(EventellingApplication.EXTRA_CHAT_DIALOG_ID);
                }

                Log.d(TAG, "Push de conversaci\u00f3n: " + dialogId);
                // The dialog id is compared as a string against the pushed id.
                if(String.valueOf(dialog.getDialogId()).equals(dialogId) || dialogId.isEmpty()) {
                    Log.d(TAG, "Es mi conversaci\u00f3n, borro la notificaci\u00f3n");
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Chat notifications share one notification id, so cancelling it clears the
                    // chat notification while this conversation is open.
                    notificationManager.cancel(EventellingApplication.GCM_NOTIFICATION_CHAT_ID);


                   if(intent.hasExtra(EventellingApplication.EXTRA_CHAT_QB_MESSAGE)){
                       QBChatMessage chatMessage = (QBChatMessage) intent.getExtras().getSerializable(EventellingApplication.EXTRA_CHAT_QB_MESSAGE);
                       // An attachment stored in ChatEventellingManager under this message id is
                       // added to the message when one exists.
                       QBAttachment attachment = ChatEventellingManager.getInstance(ChatGroupDialogActivity.this).getAttachment(chatMessage.getId());
                       if(attachment != null){
                           chatMessage.addAttachment(attachment);
                       }
                       // Messages from the current user are skipped, because onClick and
                       // uploadFile already add them to the list as soon as they are sent.
                       if(!chatMessage.getSenderId().equals(qbChatService.getUser().getId())) {
                           chatMessages.add(chatMessage);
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
        }

    };



    /**
     * Gets the group chat for the dialog, requests the stored history and participant names, and
     * shows a progress dialog. onUsernamesResult or onChatServiceError dismisses it. It also runs
     * again after a reconnection, which replaces groupChat and chatService and opens a new
     * progress dialog.
     */
    private void initChat(){


        // This can be null; onClick and uploadFile test for that and show a "Join unsuccessful"
        // toast instead of sending.
        groupChat = (QBGroupChat) ChatEventellingManager.getInstance(this).getQBChat(dialog.getDialogId());

        QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
        // Asks for the 100 newest messages by send date. dialogMessagesCallback reverses them so
        // the oldest comes first.
        customObjectRequestBuilder.setPagesLimit(100);
        customObjectRequestBuilder.sortDesc("date_sent");



        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QBChatService.getDialogMessages(dialog,customObjectRequestBuilder,dialogMessagesCallback);
            }
        });

        // Participant names arrive in onUsernamesResult and let the adapter label messages by
        // sender id.
        chatService = new ChatService(this,this);
        chatService.getChatUsernames(chatRoomId,dialog.getDialogId());

        // Indeterminate and not cancelable, so the user waits until the names or an error come
        // back.
        progressDialog = ProgressDialog.show(this, null,
                getString(R.string.loading), true, false);
    }


    /** Scroll list view to the last element
     */
    private void scrollDown() {
        // Selects the last row, index count - 1, so the newest message is in view.
        listConversation.setSelection(listConversation.getCount() - 1);
    }

    @Override
    public void onClick(View v) {
        // One click handler serves the send button, the emoji toggle, the text field and the photo
        // button, dispatched by view id.
        if(v.getId() == tvSend.getId()) {
            String messageText = etText.getText().toString();
            if (!TextUtils.isEmpty(messageText)) {
                QBChatMessage chatMessage = new QBChatMessage();
                chatMessage.setBody(messageText);
                chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1");
                // The send time is in whole seconds: 12345 ms becomes 12 s after integer division.
                chatMessage.setDateSent(new Date().getTime() / 1000);
                if (groupChat != null) {
                    try {
                        groupChat.sendMessage(chatMessage);
                        // The push goes out only when sendMessage returned without throwing.
                        sendPush(messageText);
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error mandando mensaje", Toast.LENGTH_LONG).show();
                        return;
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error mandando mensaje", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, "Join unsuccessful", Toast.LENGTH_LONG).show();
                    return;
                }
                etText.setText("");

                // The message is added to the list and the field is cleared only once it was sent;
                // when groupChat is null or sending threw, the text stays in the field.
                chatMessages.add(chatMessage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        scrollDown();
                    }
                });
            }
        }else if(v.getId() == tvEmoji.getId()){
            // When the panel is open it is closed and the keyboard is brought back. When it is
            // closed, the keyboard is hidden and the panel shown in its place.
            if(frgEmojis.getVisibility() == View.VISIBLE){

                frgEmojis.setVisibility(View.GONE);
                KeyboardUtils.showKeyboard(this);
                ((RelativeLayout.LayoutParams)rlActions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                tvEmoji.setImageResource(R.drawable.ic_smiling);
            }else{

                // Hiding the keyboard first keeps the keyboard and the panel from being on screen
                // together.
                KeyboardUtils.hideKeyboard(this);
                // The emoji panel takes the height of the keyboard it replaces. Until the keyboard
                // has been seen once, keyboardHeight is still 0 and the panel keeps its layout height.
                if (keyboardHeight > 0) {
                    frgEmojis.getLayoutParams().height = keyboardHeight;
                }
                frgEmojis.setVisibility(View.VISIBLE);

                ((RelativeLayout.LayoutParams)rlActions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                tvEmoji.setImageResource(R.drawable.ic_keyboard);
                scrollDown();
            }
        }else if(v.getId() == etText.getId()){
            // Tapping the text field while the panel is open closes the panel and restores the
            // bottom-aligned action bar and the smiley icon.
            if(frgEmojis.getVisibility() == View.VISIBLE){
                frgEmojis.setVisibility(View.GONE);
                tvEmoji.setImageResource(R.drawable.ic_smiling);
                ((RelativeLayout.LayoutParams)rlActions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

        }else if(v.getId() == ivPhoto.getId()){
            showTakePictureDialog();
        }
    }

    @Override
    public void onChatConfigResult(ChatConfig chatConfig) {

    }

    @Override
    public void onChatsResult(List<Chat> chats) {

    }

    /**
     * Shows the service's error text and dismisses the progress dialog that initChat opened.
     */
    @Override
    public void onChatServiceError(String errorMessage) {
        Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();

        progressDialog.dismiss();
    }

    @Override
    public void onUsernamesResult(Map<Integer, String> participantsNames) {
        // The map goes from sender id to display name; the list is redrawn so existing rows pick
        // up the names.
        adapter.setParticipantsNames(participantsNames);
        adapter.notifyDataSetChanged();

        progressDialog.dismiss();
    }

    @Override
    public void operationResult(boolean result) {

    }

    @Override
    public void onDialogCreateResult(String serviceDialogId) {

    }


    /** CHAT CALLBACKS **/
    ConnectionListener chatConnectionListener = new ConnectionListener() {
        @Override
        public void connected(final XMPPConnection connection) {
            Log.i(TAG, "connected");
        }

        @Override
        public void authenticated(XMPPConnection connection) {
            Log.i(TAG, "authenticated");
        }

        @Override
        public void connectionClosed() {
            Log.i(TAG, "connectionClosed");
        }

        @Override
        public void connectionClosedOnError(final Exception e) {
            Log.i(TAG, "connectionClosedOnError: " + e.getLocalizedMessage());

            // For group dialogs, when the connection drops the group chat is left on the UI
            // thread. reconnectionSuccessful later runs initChat to get the chat and reload the
            // history.
            if (dialog.getType() == QBDialogType.GROUP){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            groupChat.leave();
                        } catch (XMPPException e1) {
                            e1.printStackTrace();
                        } catch (SmackException.NotConnectedException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            // Logs only counts divisible by 5: 10 is logged, 7 is not.
            if (seconds % 5 == 0) {
                Log.i(TAG, "reconnectingIn: " + seconds);
            }
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i(TAG, "reconnectionSuccessful");
            if (dialog.getType() == QBDialogType.GROUP){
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
     * Camera picture handler
     */
    private void getPictureFromCamera() {
        // The response handler is set before checkPermission so the permission result reaches it.
        // The camera opens only in permissionGranted, which stores the photo uri for
        // onActivityResult.
        setPermissionResponse(new PermissionResponse() {
            @Override
            public void allPermissionGranted(List<String> permissions) {
            }

            @Override
            public void permissionGranted(String permission) {
                photoUri = Util.openIntentCamera(ChatGroupDialogActivity.this,  getString(R.string.pictures_folder_name));
            }

            @Override
            public void permissionDenied() {
            }
        });
        checkPermission(Manifest.permission.CAMERA);
    }

    /**
     * Album chooser handler
     */
    private void getPictureFromGallery() {
        setPermissionResponse(new PermissionResponse() {
            @Override
            public void allPermissionGranted(List<String> permissions) {
            }

            @Override
            public void permissionGranted(String permission) {
                // The gallery opens only once read access to external storage is granted.
                Util.openIntentGallery(ChatGroupDialogActivity.this,  "Seleccionar desde:");
            }

            @Override
            public void permissionDenied() {
            }
        });
        checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Handler for image intents
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, and no progress dialog is shown for them.
        if (resultCode == RESULT_OK) {
            File file = null;
            // REQUEST_CODE_CAMERA is handled as the camera result and REQUEST_CODE_GALLERY as the
            // gallery result. Any other code leaves file null, so nothing is uploaded.
            if (requestCode == Util.REQUEST_CODE_CAMERA) {
                // camera
                progressDialog = ProgressDialog.show(this, null,
                        getString(R.string.loading), true, false);
                // The camera wrote to photoUri's path. createUploadFile overwrites that same file
                // with the recompressed JPEG.
                file = new File(photoUri.getPath());

                Bitmap bmpOriginal = Util.getCamBitmap(this,photoUri);
                createUploadFile(file,bmpOriginal);
            } else if (requestCode == Util.REQUEST_CODE_GALLERY) {
                //GALLERY
                progressDialog = ProgressDialog.show(this, null,
                        getString(R.string.loading), true, false);
                photoUri = data.getData();
                // The upload is written to a new file of the pictures folder, so the picked
                // picture itself is left as it is.
                file = Util.createExternalFile(this, getString(R.string.pictures_folder_name));

                Bitmap bmpOriginal = Util.getGalleryBitmap(this, photoUri);
                createUploadFile(file,bmpOriginal);
            }
            // Both picture branches set file, so upload starts right after the file is written.
            if (file != null) {
                uploadFile(file);
            }
        }
    }

    /** Create a file to upload with correct size
     */
    private void createUploadFile(File file, Bitmap b) {
        // The bitmap is encoded as JPEG at quality 70, and those bytes replace the file's
        // contents.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 70 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();

        try {
            // Write errors are only printed; the caller still uploads whatever the file then
            // holds.
            FileOutputStream fos = new FileOutputStream(file);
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
     * Upload a file to the api
     */
    private void uploadFile(File file) {
        // The file is uploaded with the second argument true and no tags. The callback's onSuccess
        // and onError each dismiss the progress dialog from onActivityResult.
        QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(QBFile result, Bundle params) {
                QBChatMessage chatMessage = new QBChatMessage();
                chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1");
                // A "photo" attachment carries the uploaded file's id and public URL. The body is
                // fixed text and the time is in seconds, as for text messages.
                QBAttachment attachment = new QBAttachment("photo");
                attachment.setId(result.getId().toString());
                attachment.setUrl(result.getPublicUrl());
                chatMessage.addAttachment(attachment);
                chatMessage.setBody("Imagen");
                chatMessage.setDateSent(new Date().getTime() / 1000);
                // Each path out of onSuccess dismisses the progress dialog: a missing group chat
                // here, or the line after the try.
                if (groupChat == null) {
                    progressDialog.dismiss();
                    Toast.makeText(ChatGroupDialogActivity.this, "Join unsuccessful", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    groupChat.sendMessage(chatMessage);
                    // Photo pushes use the localized image string instead of the body text.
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
                    Toast.makeText(ChatGroupDialogActivity.this, "Error mandando mensaje", Toast.LENGTH_LONG).show();
                } catch (SmackException.NotConnectedException e) {
                    Log.e(TAG,"Error mandando mensaje");
                    Toast.makeText(ChatGroupDialogActivity.this, "Error mandando mensaje", Toast.LENGTH_LONG).show();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onError(List<String> errors) {
                Log.d(TAG, "Error subiendo fichero");
                progressDialog.dismiss();
                Toast.makeText(ChatGroupDialogActivity.this, "Error subiendo fichero", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onPictureChatMessageClick(String url) {
        // Opens the tapped picture's URL full screen, with the chat name as its title.
        Intent intent =  new Intent(this, PictureActivity.class);
        intent.putExtra(EventellingApplication.EXTRA_URL,url);
        intent.putExtra(EventellingApplication.EXTRA_TITLE,chatName);
        startActivity(intent);
    }

    QBEntityCallbackImpl dialogMessagesCallback = new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
        @Override
        public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {
            Log.d(TAG, "Recibidos mensajes de la conversacion");

            if(messages != null && !messages.isEmpty()) {
                // History arrives newest first and is reversed to oldest first, so scrollDown
                // lands on the newest. An empty or null result leaves the current list unchanged.
                Collections.reverse(messages);
                chatMessages.clear();
                chatMessages.addAll(messages);
                adapter.notifyDataSetChanged();
                scrollDown();
            }

        }

        @Override
        public void onError(List<String> errors) {
            Log.d(TAG, "Error obteniendo mensajes de la conversacion");
        }
    };

    @Override
    public void onDeleteCharSelected() {
        // A synthetic DEL key-down marked as coming from the soft keyboard makes the field delete
        // the same way a backspace key press would.
        KeyEvent event = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL,0,0,0,0,KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        etText.dispatchKeyEvent(event);
    }

    @Override
    public void onEmojiSelected(EmojiObject emojiObject) {
        // The emoji is inserted at the selection start and the cursor then moves to the end. For
        // "ab" with the cursor at 1 and emoji E, the text becomes "aEb" with the cursor after b.
        int position = etText.getSelectionStart();
        etText.setText(etText.getText().insert(position,emojiObject.getEmoji()));
        etText.setSelection(etText.getText().length());
    }

    @Override
    public void onDownloadFileFinish(long downloadFile, String localPath) {
        // The downloaded file's local path is shown as the conversation background.
        ivBackground.setImageURI(Uri.parse(localPath));
    }

    @Override
    public void onDownloadFileProgress(long downloadFileId, int progress) {

    }

    @Override
    public void allFilesDownloaded(List<Long> downloadsError) {

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change downloads and applies the background again through
        // setBackgroundImage.
        setBackgroundImage(chat.getBackgroundUrl(this));
    }

    private void setBackgroundImage(String url) {
        if(url != null){
            // A new DownloadManager is made on each call, with this activity as its listener. A
            // null URL skips the download, and the background stays as it is.
            DownloadManager downloadManager = new DownloadManager(
                    this, this);
            // Each download gets a fresh random id. onDownloadFileFinish shows whatever local path
            // finishes.
            downloadManager.addDownloadable(Math.abs(new Random().nextLong()),
                    url, chat.getBackgroundFilename(this));
            downloadManager.execute();
        }
    }
}
