/*
 * Gathers the intent actions, intent extra keys, other string keys and numeric codes that other
 * classes share, and sets up app-wide services when the process starts. Intent actions and extras
 * are built from two package-prefixed bases, while the other keys are bare camelCase strings.
 * onCreate optionally starts Crashlytics, configures the global ImageLoader singleton with memory
 * and disc caches, and installs the database DAO strategy. Because Application.onCreate runs
 * before any activity, service or receiver is created, later calls to ImageLoader.getInstance()
 * and DAOFactory.getDAOFactory come after this setup.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.DatabaseDAOStrategy;

import io.fabric.sdk.android.Fabric;

/**
 * onCreate runs only if this class is named as the application class in the app manifest.
 */
public class EventellingApplication extends Application{

    /**
     * The system property eventelling.base_url points the app at another server (the replacement
     * web service on this machine).
     */
    public static final String BASE_URL = System.getProperty("eventelling.base_url", "https://appsecurews.example/WebServicesAppMobilePersonalized/");

    /**
     * Each action is this package prefix plus a suffix. For example, BASE_ACTION + "call" gives
     * "com.galsato.paramicolegio.ciudaddelmar.action.call", which keeps these broadcast
     * actions apart from those of other apps.
     */
    public static final String BASE_ACTION = "com.galsato.paramicolegio.ciudaddelmar.action.";

    /**
     * Actions are compared as exact, case-sensitive strings, so senders and receivers should both
     * use these constants rather than retyping the value.
     */
    public static final String ACTION_CALL = BASE_ACTION + "call";
    public static final String ACTION_DIALOGS_LOADED = BASE_ACTION + "dialogs_loaded";
    /**
     * The suffix is upper case, giving ...action.SMS_CODE_RECEIVED, and must be matched with that
     * exact case.
     */
    public static final String ACTION_SMS_CODE_RECEIVED = BASE_ACTION + "SMS_CODE_RECEIVED";
    public static final String ACTION_GET_TOKEN = BASE_ACTION + "get_token";
    /**
     * The value ends in notification_push, not push_chat, so code matching on the string must use
     * notification_push.
     */
    public static final String ACTION_NOTIFICATION_PUSH_CHAT = BASE_ACTION + "notification_push";

    /**
     * Kept private, unlike BASE_ACTION, so other classes see only the finished extra keys.
     */
    private static final String BASE_EXTRA = "com.galsato.paramicolegio.ciudaddelmar.extra.";
    public static final String EXTRA_APPOINTMENT = BASE_EXTRA + "appointment";
    /**
     * BASE_EXTRA already ends in a dot, so a suffix starting with a dot gives two dots, as in
     * ...extra..eventelling_chat; the same holds for the other dot-led suffixes, so readers must
     * use these constants to match.
     */
    public static final String EXTRA_EVENTELLING_CHAT = BASE_EXTRA + ".eventelling_chat";
    public static final String EXTRA_MESSAGETYPE = BASE_EXTRA + ".messagetype";
    public static final String EXTRA_GOT_TOKEN = BASE_EXTRA + ".got_token";
    public static final String EXTRA_REGISTER = BASE_EXTRA + ".register";
    public static final String EXTRA_USER_CHAT_NAME = BASE_EXTRA + "name";
    public static final String EXTRA_CHAT_QB_MESSAGE = BASE_EXTRA + "qb_message";
    public static final String EXTRA_QB_CHAT_ONE_TO_ADMIN = BASE_EXTRA + "one_to_admin";
    public static final String EXTRA_QB_ADMIN_ID = BASE_EXTRA + "admin_id";
    public static final String EXTRA_CLUSTERS = BASE_EXTRA + "clusters";
    public static final String EXTRA_DIALOG = BASE_EXTRA + "dialog";
    public static final String EXTRA_DIALOG_NAME = BASE_EXTRA + "dialog_private_name";
    public static final String EXTRA_CHAT_ROOM_ID = BASE_EXTRA + "chat_room_id";
    public static final String EXTRA_CHAT_DIALOG_ID = BASE_EXTRA + "chat_dialog_id";
    public static final String EXTRA_USER_CHAT_ID = BASE_EXTRA + "uder_id";
    public static final String EXTRA_IS_VIDEOCALL = BASE_EXTRA + "is_videocall";
    public static final String EXTRA_CALL_TYPE = BASE_EXTRA + "calltype";
    /**
     * These extend the text of EXTRA_CALL_TYPE, giving ...extra.calltype.incoming and
     * ...extra.calltype.outgoing, two strings distinct from it and from each other.
     */
    public static final String EXTRA_CALL_TYPE_INCOMING = BASE_EXTRA + "calltype.incoming";
    public static final String EXTRA_CALL_TYPE_OUTGOING = BASE_EXTRA + "calltype.outgoing";
    public static final String EXTRA_CALL_MESSAGE = BASE_EXTRA + ".call_message";
    public static final String EXTRA_FILE_PATH = BASE_EXTRA + "file_path";
    /**
     * Each call message builds on EXTRA_CALL_MESSAGE, so this one is
     * ...extra..call_message.user_not_answer; changing EXTRA_CALL_MESSAGE changes all five keys
     * below it.
     */
    public static final String EXTRA_CALL_MESSAGE_USER_NOT_ANSWER = EXTRA_CALL_MESSAGE + ".user_not_answer";
    public static final String EXTRA_CALL_MESSAGE_CALL_REJECTED_BY_USER = EXTRA_CALL_MESSAGE + ".call_rejected_by_user";
    public static final String EXTRA_CALL_MESSAGE_START_TIMER = EXTRA_CALL_MESSAGE + ".start_timer";
    public static final String EXTRA_CALL_MESSAGE_RECEIVE_HANGUP_FROM_USER = EXTRA_CALL_MESSAGE + ".receive_hang_up_from_user";
    public static final String EXTRA_CALL_MESSAGE_SESSION_CLOSED = EXTRA_CALL_MESSAGE + ".session_closed";
    public static final String EXTRA_VERIFICATION_MESSAGE = BASE_EXTRA + ".verification_message";

    /**
     * Mixed-case suffix: the key is ...extra.opponentId.
     */
    public static final String EXTRA_OPPONENT_ID = BASE_EXTRA + "opponentId";
    public static final String EXTRA_CALL_OPTIONS_MASK = BASE_EXTRA + "call_options";

    // GCM
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * UserManager.setGCMRegId writes the registration id under this preference key and the app
     * version under GCM_APP_VERSION in one commit, and getGCMRegId reads both back.
     */
    public static final String GCM_REG_ID = "registration_id";
    public static final String GCM_APP_VERSION = "appVersion";
    public static final String GCM_CODE_MESSAGE = "message";
    public static final String GCM_CODE_USER_ID = "user_id";
    public static final String GCM_CODE_OPPONENT_ID = "opponent_id";
    public static final String GCM_CODE_DIALOG_ID = "dialog_id";
    public static final String GCM_CODE_CREATE_NOTIF = "create_notif";
    public static final String EXTRA_SEND_PUSH_BY_QB = BASE_EXTRA + "send_push_by_qb";
    public static final String EXTRA_GROUP_LEAVE = BASE_EXTRA + "leave_group";
    public static final String EXTRA_GET_RESOURCES = BASE_EXTRA + "get_resources";
    public static final String EXTRA_GCM_SHOW = BASE_EXTRA + "gcm_show";
    /**
     * Has no package prefix despite sitting among the extras; its key is just conference_type.
     */
    public static final String CONFERENCE_TYPE = "conference_type";
    public static final String EXTRA_TITLE = BASE_EXTRA + "title";
    public static final String EXTRA_TEXT = BASE_EXTRA + "text";
    public static final String EXTRA_MESSAGE = BASE_EXTRA + "message";
    public static final String EXTRA_MESSAGE_TIME = BASE_EXTRA + "message_time";
    public static final String EXTRA_DOCUMENTS = BASE_EXTRA + "documents";
    public static final String EXTRA_URL = BASE_EXTRA + "url";
    public static final String EXTRA_NOTIFICATION_ID = BASE_EXTRA + ".notification_id";
    public static final String EXTRA_HAS_DIALOG = BASE_EXTRA + "has_dialog";
    public static final String EXTRA_TIMES = BASE_EXTRA + "times";
    public static final String DOCUMENT_TIMES = "pageNumberElapsedTimeTupleArray";
    /**
     * CHAT_GROUP_ID and CHAT_ROOM_ID hold the same string, so either constant reads and writes the
     * same key.
     */
    public static final String CHAT_GROUP_ID = "chatRoomId";
    public static final String CHAT_ROOM_ID = "chatRoomId";
    public static final String CHAT_ONE_TO_ADMIN_ID = "chatOneToAdminId";

    /**
     * Seven distinct codes from 1 to 7; as plain ints, any other value matches none of them.
     */
    public static final int GCM_SHOW_MESSAGE = 1;
    public static final int GCM_SHOW_APPOINTMENT = 2;
    public static final int GCM_SHOW_USER = 3;
    public static final int GCM_SHOW_HOME = 4;
    public static final int GCM_SHOW_DOC = 5;
    public static final int GCM_SHOW_DONATE = 6;
    public static final int GCM_SHOW_CHAT = 7;

    /**
     * Request codes 8778 and 8790 differ, so a result can be traced back to the request that
     * started it.
     */
    public static final int REQUEST_CODE_CHAT = 8778;
    public static final int REQUEST_CODE_CLUSTER = 8790;
    /**
     * Notification ids 802 and 803 differ, so chat notifications and other push notifications are
     * posted and cancelled apart; posting again with the same id replaces the earlier
     * notification.
     */
    public static final int GCM_NOTIFICATION_ID = 802;
    public static final int GCM_NOTIFICATION_CHAT_ID = 803;

    /**
     * As distinct bits the two masks can be combined: 1 | 2 is 3, and each can be tested alone
     * with a bitwise and.
     */
    public static final int MASK_VOICE_CALL = 1;
    public static final int MASK_VIDEO_CALL = 2;


    // APP MOBILE
    public static final String APP_MOBILE_DEVICE_ID = "appMobileDeviceId";
    /**
     * APP_MOBILE_PASSWORD and APP_MOBILE_USER_NAME share their values with PASSWORD and USERNAME
     * further down, so each pair names one key.
     */
    public static final String APP_MOBILE_PASSWORD = "appMobilePassword";
    public static final String APP_MOBILE_TYPE_ID = "appMobileTypeId";
    public static final String APP_MOBILE_USER_NAME = "appMobileUserName";
    public static final String APP_MOBILE_VERSION = "appMobileVersion";
    public static final String APP_MOBILE_PUSH_ID = "appMobilePushId";

    public static final String SMS_MOBILE_PHONE_VERIFICATION_ID = "smsMobilePhoneVerificationId";
    public static final String MOBILE_PHONE_NUMBER = "mobilePhoneNumber";
    public static final String SMS_MOBILE_PHONE_NUMBER_VERIFIED = "smsMobilePhoneNumberVerified";
    public static final String COUNTRY_PHONE_PREFIX_ID = "countryPhonePrefixId";
    public static final String NEW_PASSWORD = "newAppMobilePassword";
    public static final String SIM_1_MOBILE_PHONE_NUMBER = "sim1MobilePhoneNumber";
    public static final String SIM_2_MOBILE_PHONE_NUMBER = "sim2MobilePhoneNumber";

    public static final String PASSED_UNIQUE_KEY = "passedUniqueKey";
    public static final String PASSED_EMAIL = "passedEmail";

    public static final String CENTER_USER_DATA_UNIQUE_KEY = "centerUserDataUniqueKeyList";

    public static final String CULTURE_INFO = "cultureInfo";
    public static final String PORT_LIST = "portListSeparatedByCommas";

    public static final String USER_DATA_UNIQUE_ID = "userDataUniqueKey";
    public static final String USER_DATA_UNIQUE_ID_VALUE = "YOUR_USER_DATA_UNIQUE_KEY";
    /**
     * UserManager.getGCMRegId returns an empty id when the stored version differs from this
     * number. Raising it from 806 to 807 makes the next getGCMRegId return empty until setGCMRegId
     * stores a new id with the new version.
     */
    public static final int APP_MOBILE_VERSION_VALUE = 806;

    public static final String ACCEPT_APPOINTMENT = "acceptAppointment";
    public static final String EMAIL_ADDRESS = "emailAddress";
    public static final String PASSWORD = "appMobilePassword";
    public static final String EMAIL_ADDRESS_1_FROM_SYNC_ACCOUNT = "emailAddress1FromSyncAccount";
    public static final String EMAIL_ADDRESS_2_FROM_SYNC_ACCOUNT = "emailAddress2FromSyncAccount";
    public static final String NAME = "name";
    public static final String SURNAME = "surname";

    public static final String RECEIVER_ID="receiverId";
    /**
     * The constant is named MESSAGETYPE but the key is notificationTypeId.
     */
    public static final String MESSAGETYPE = "notificationTypeId";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String EXTENDED_FIELD = "extendedField";
    public static final String SILENCE = "silenceBoolean";
    public static final String PUSH_MESSAGE = "pushMessage";
    public static final String APPOINTMENT_ID = "appointmentId";
    public static final String MESSAGE_ID = "messageId";
    public static final String SOCIAL_NETWORK_ID = "socialNetworkTypeId";
    public static final String SOCIAL_EMAIL_ADDRESS = "socialEmailAddress";
    public static final String SOCIAL_TOKEN = "socialToken";
    public static final String SOCIAL_NAME = "socialName";
    public static final String SOCIAL_SURNAME = "socialSurname";
    public static final String SOCIAL_MOBILE_PHONE_NUMBER = "socialMobilePhoneNumber";
    public static final String DOCUMENT_ID = "documentId";
    public static final String USERNAME = "appMobileUserName";
    public static final String USER_ID = "userId";

    public static final String QB_DIALOG_ID = "quickBloxDialogId";
    public static final String CHAT_OPPONENT_QB_OCCUPANT_ID = "chatOpponentQuickBloxOccupantId";
    public static final String NORMAL_USER_QB_OCCUPANT_ID = "normalUserQuickBloxOccupantId";
    public static final String OPPONENTS = "opponents";

    /**
     * Upper-case suffix: the key is ...extra.SMS_BODY.
     */
    public static final String EXTRA_SMS_BODY = BASE_EXTRA + "SMS_BODY";

    @Override
    public void onCreate(){
        // Lets the base Application finish its own setup before the app adds its services.
        super.onCreate();

        // Crashlytics starts only when the use_crashlytics boolean resource is true, so a build
        // can turn crash reporting off through resources alone.
        if(getResources().getBoolean(R.bool.use_crashlytics)){
            Fabric.with(this, new Crashlytics());
        }

        // Images loaded without their own options are cached both in memory and on disc.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        // Create global configuration and initialize ImageLoader with this configuration
        int memoryClass = (int) Runtime.getRuntime().maxMemory() / (1024 * 1024);
        // The memory cache gets a quarter of the heap limit in whole megabytes: with maxMemory at
        // 256 MB, memoryClass is 256 and the cache 64 MB; at 130 MB integer division gives 32 MB.
        // WeakMemoryCache lets the garbage collector reclaim entries, a single thread loads
        // images, and the disc cache is capped at 50 MB.
        final ImageLoaderConfiguration conf = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache()).memoryCacheSize(memoryClass / 4 * 1024 * 1024)
                .threadPoolSize(1).discCacheSize(50 * 1024 * 1024)
                .defaultDisplayImageOptions(defaultOptions).build();
        // ImageLoader is a process-wide singleton; configuring it here means later getInstance()
        // calls find it ready.
        ImageLoader.getInstance().init(conf);


        // DAOFactory keeps static state; setting the strategy here places it ahead of
        // UserManager's constructor, which calls DAOFactory.getDAOFactory.
        DAOFactory.setDaoStrategy(new DatabaseDAOStrategy());

    }
}
