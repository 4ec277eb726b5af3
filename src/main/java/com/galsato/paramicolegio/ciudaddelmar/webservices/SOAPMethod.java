/*
 * Lists every SOAP operation the app calls, each pairing the operation name sent to the server
 * with the full address of the web service that hosts it. Services pass a constant to execute,
 * which reads getName and getUrl. The address is built once, when the enum is initialised, by
 * joining the application's base URL with the service file.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;

/**
 * Métodos soap disponibles
 */
public enum SOAPMethod {
    //region Productos app mobile
    GET_APP_MOBILE_PRODUCT_LIST("GetAppMobileProductList", "ManageProductsByAppMobile.asmx"),
    //endregion

    //region Facturas (Billing receipts)
    CONFIRM_BILLING_RECEIPT("ConfirmBillingReceiptForAndroidDevice", "ManageReceiverByAppMobile.asmx"),
    //endregion

    //region Login y registro
    CREATE_RECEIVER_BY_APP_MOBILE("CreateReceiverByAppMobile", "ManageReceiverByAppMobile.asmx"),
    CREATE_RECEIVER_WITH_ALL_DATA("CreateReceiverWithAllData", "ManageReceiverByAppMobile.asmx"),
    CREATE_RECEIVER_WITH_ALL_DATA_EXTENDED("CreateReceiverWithAllDataExtended", "ManageReceiverByAppMobile.asmx"),
    CREATE_RECEIVER_CENTERS("CreateReceiverCenters", "ManageReceiverByAppMobile.asmx"),
    DELETE_ALL_RECEIVERS_BY_APP_MOBILE("DeleteAllReceiversByAppMobile", "ManageReceiverByAppMobile.asmx"),
    DELETE_RECEIVER_BY_APP_MOBILE("DeleteReceiverByAppMobile", "ManageReceiverByAppMobile.asmx"),
    GET_RECEIVER_BY_DEVICE_ID("GetReceiverByDeviceId", "ManageReceiverByAppMobile.asmx"),
    LOGIN_RECEIVER("LoginReceiver", "ManageReceiverByAppMobile.asmx"),
    LOGIN_SOCIAL_RECEIVER("LoginSocialReceiver", "ManageReceiverByAppMobile.asmx"),
    RECOVER_PASSWORD_BY_EMAIL("RecoverPasswordByEmail", "ManageReceiverByAppMobile.asmx"),
    /**
     * Used by RegisterService to look up the privacy policy URL through the user data reply.
     */
    GET_USER_DATA_BY_UNIQUE_KEY("GetUserDataByUniqueKey", "ManageReceiverByAppMobile.asmx"),
    CHANGE_PASSWORD("ChangePassword", "ManageReceiverByAppMobile.asmx"),
    //endregion

    //region Centros
    GET_CHILD_CENTERS("GetChildCenters", "ManageReceiverByAppMobile.asmx"),
    GET_RECEIVER_CENTERS("GetReceiverCenters", "ManageReceiverByAppMobile.asmx"),
    UPDATE_RECEIVER_CENTERS("UpdateReceiverCenters", "ManageReceiverByAppMobile.asmx"),
    //endregion

    //region Push
    UPDATE_PUSH_ID("UpdatePushId", "ManageReceiverByAppMobile.asmx"),
    //endregion

    //region Mensajes
    GET_APP_MOBILE_MESSAGE("GetAppMobileMessage", "ManageMessagesByAppMobile.asmx"),
    DELETE_APP_MOBILE_MESSAGE("DeleteAppMobileMessage", "ManageMessagesByAppMobile.asmx"),
    GET_APP_MOBILE_PENDING_MESSAGES("GetAppMobilePendingMessages", "ManageMessagesByAppMobile.asmx"),
    GET_ALL_APP_MOBILE_MESSAGES("GetAllAppMobileMessages", "ManageMessagesByAppMobile.asmx"),
    //endregion
    GET_NUMBER_OF_PENDING_ITEMS_TO_READ("GetNumberOfPendingItemsToRead", "ManageReceiverByAppMobile.asmx"),
    GET_APP_MOBILE_GUID("GetAppMobileGuid", "ManageReceiverByAppMobile.asmx"),
    //region Eventos
    CONFIRM_APPOINTMENT("ConfirmAppointment", "ManageAppointments.asmx"),
    /**
     * The Java names of the appointment constants differ from the server operations, as here and
     * in DELETE_APP_MOBILE_APPOINTMENT, which calls DeleteAppointment; the string is what reaches
     * the server.
     */
    GET_PENDING_APPOINTMENT_LIST("GetPendingAppMobileAppointments", "ManageAppointments.asmx"),
    GET_ALL_APP_APPOINTMENT_LIST("GetAllAppMobileAppointments", "ManageAppointments.asmx"),
    GET_APP_MOBILE_APPOINTMENT("GetAppMobileAppointment", "ManageAppointments.asmx"),
    DELETE_APP_MOBILE_APPOINTMENT("DeleteAppointment", "ManageAppointments.asmx"),
    //endregion

    //region Sponsor
    GET_SPONSOR("GetSponsorList", "ManageSponsorByAppMobile.asmx"),
    //endregion

    //region Utilidades
    IM_ALIVE("ImAlive", "Utils.asmx"),
    IS_UPDATED("IsUpdated", "Utils.asmx"),
    /**
     * Read by RegisterService, which expects country codes plus a default prefix id in the reply.
     */
    GET_COUNTRY_PHONE_PREFIX("GetCountryPhonePrefixDatas", "Utils.asmx"),
    SEND_SMS_CONFIRM_PHONE("SendSMSToConfirmPhoneNumber", "Utils.asmx"),
    /**
     * Sent by NotificationService; its reply is only logged.
     */
    CONFIRM_NOTIFICATION("ConfirmNotification", "Utils.asmx"),
    GET_URL_PORTS("GetUrlPortsNeededToPush", "Utils.asmx"),
    REPORT_PORTS_ERROR("UnableToReceivePush","Utils.asmx"),
    //endregion

    //region Docs

    GET_ALL_DOCUMENTS("GetAllAppMobileDocs", "ManageDocs.asmx"),
    SET_DOC_ELAPSED_TIME_READING("SetDocElapsedTimeReading", "ManageDocs.asmx"),

    //region admin
    DELETE_ALL_DATA_BY_DEVICE_ID_OR_PUSH_ID("DeleteAllDataByDeviceIdOrPushId", "AdministrationUtils.asmx"),

    //region chat
    GET_CHAT_CONFIG("GetChatConfig", "ManageChats.asmx"),
    GET_CHAT_AVAILABLE("GetAvailableChats", "ManageChats.asmx"),
    GET_CHAT_ROOM_USERS("GetChatRoomUsers", "ManageChats.asmx"),
    CREATE_CHAT_ONE_TO_ADMIN("CreateChatOneToAdminDialog", "ManageChats.asmx"),
    SEND_PUSH_TO_CHAT_OPPONENT("SendPushToChatOpponent", "ManageChats.asmx"),
    /**
     * The group constants map to chat room operations on the server.
     */
    SEND_PUSH_TO_CHAT_GROUP("SendPushToChatRoom", "ManageChats.asmx"),
    SILENCE_CHAT_PRIVATE("SilenceChatOneToAdmin", "ManageChats.asmx"),
    SILENCE_CHAT_GROUP("SilenceChatRoom", "ManageChats.asmx")
    ;
    //endregion

    private String name;
    /**
     * Full service address, for example BASE_URL followed by Utils.asmx for IM_ALIVE; several
     * operations share one address and are told apart by name.
     */
    private String url;

    /**
     * Runs once per constant while the enum class initialises, so the base URL is joined in only
     * at that point.
     */
    SOAPMethod(String name, String url) {
        this.name = name;
        this.url = EventellingApplication.BASE_URL + url;
    }

    /**
     * Server operation name, which can differ from the constant's own name.
     */
    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
