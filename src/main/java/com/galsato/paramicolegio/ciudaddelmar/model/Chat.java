/*
 * Holds one chat entry read from a SOAP response: its call, location and push settings, its
 * background images and its link to a QuickBlox dialog. It can be passed between Android
 * components in a Parcel. fromSOAPObject treats every direct child of the given SoapObject as one
 * chat, reads each field with a fallback default, and builds instances through the constructor.
 * The QBDialog object is not part of the SOAP data; it stays null until setQbDialog attaches it,
 * and it then travels in the Parcel with the other fields. getBackgroundUrl and
 * getBackgroundFilename choose one of four background variants from the tablet and landscape
 * resource flags.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quickblox.chat.model.QBDialog;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Chat implements Parcelable {

    /**
     * Element names read from each chat entry. The four BackGroundImageUrl names are checked with
     * hasProperty first, so an absent one yields null instead of a default.
     */
    public static final String SOAP_PROPERTY_CHAT_IMAGE_URL = "ChatImageUrl";
    public static final String SOAP_PROPERTY_CHAT_NAME = "ChatName";
    public static final String SOAP_PROPERTY_START_DATE_TIME = "StartDateTime";
    public static final String SOAP_PROPERTY_END_DATE_TIME = "EndDateTime";
    public static final String SOAP_PROPERTY_CAN_AUDIO_CALL = "CanAudioCall";
    public static final String SOAP_PROPERTY_CAN_VIDEO_CALL = "CanVideoCall";
    public static final String SOAP_PROPERTY_CAN_LOCATE_USERS = "CanLocateUsers";
    public static final String SOAP_PROPERTY_CAN_SEND_PUSH = "CanSendPush";
    public static final String SOAP_PROPERTY_UPDATE_USER_STATE = "UpdateUserState";
    public static final String SOAP_PROPERTY_CHAT_TYPE = "ChatType";
    public static final String SOAP_PROPERTY_ROOM_ID = "ChatRoomId";
    public static final String SOAP_PROPERTY_QB_DIALOG_ID = "QuickBloxDialogId";
    public static final String SOAP_PROPERTY_QB_DIALOG_ADMIN_ID = "QuickBloxAdminOccupantId";
    public static final String SOAP_PROPERTY_SEND_PUSH_BY_QB = "SendPushByQuickBlox";
    public static final String SOAP_PROPERTY_IS_SILENCED = "IsSilenced";
    public static final String SOAP_IMAGE_PORT = "BackGroundImageUrl_Mobile";
    public static final String SOAP_IMAGE_LAND = "BackGroundImageUrl_MobileLand";
    public static final String SOAP_IMAGE_TABLET_PORT = "BackGroundImageUrl_Tablet";
    public static final String SOAP_IMAGE_TABLET_LAND = "BackGroundImageUrl_TabletLand";

    /**
     * Also used as the prefix of the file name built in getBackgroundFilename.
     */
    private String name;
    private String imageUrl;
    private String startDateTime;
    private String endDateTime;
    private boolean audioCall;
    private boolean videoCall;
    private boolean locateUser;
    private boolean sendPush;
    private boolean updateUserState;
    private int chatType;
    private int chatRoomId;
    /**
     * Background URLs for phone and tablet in portrait and landscape. Each is null when its
     * element is absent, unlike the other strings, which default to empty text.
     */
    private String imgPort;
    private String imgLand;
    private String imgTabletPort;
    private String imgTabletLand;

    /**
     * The only field whose anyType{} text is turned into an empty string during parsing.
     */
    private String qbDialogId; // Quickblox Dialog ID
    /**
     * Not set by fromSOAPObject or the constructor; it stays null until setQbDialog is called.
     */
    private QBDialog qbDialog;
    /**
     * -1 when QuickBloxAdminOccupantId is absent from the entry.
     */
    private int qbDialogAdminId; // Define el QB ID del usuario que es administrador para este chat

    private boolean sendPushByQB;
    private boolean silenced;

    /**
     * Stores every argument exactly as given, with no anyType{} cleanup, and leaves qbDialog null.
     */
    public Chat(String name, String imageUrl, String startDateTime, String endDateTime, boolean audioCall, boolean videoCall, boolean locateUser, boolean sendPush, boolean updateUserState, int chatType, int chatRoomId, String qbDialogId, int qbDialogAdminId, boolean sendPushByQB, boolean silenced, String imgPort, String imgLand, String imgTabletPort, String imgTabletLand) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.audioCall = audioCall;
        this.videoCall = videoCall;
        this.locateUser = locateUser;
        this.sendPush = sendPush;
        this.updateUserState = updateUserState;
        this.chatType = chatType;
        this.chatRoomId = chatRoomId;
        this.qbDialogId = qbDialogId;
        this.qbDialogAdminId = qbDialogAdminId;
        this.sendPushByQB = sendPushByQB;
        this.silenced = silenced;
        this.imgPort = imgPort;
        this.imgLand = imgLand;
        this.imgTabletPort = imgTabletPort;
        this.imgTabletLand = imgTabletLand;
    }

    /**
     * Extrae una lista de objetos Chat del SoapObject.
     *
     * @param soapObject El objeto.
     * @return Una lista de objetos Chat.
     * @throws SoapParseException En caso de error parseando el objeto.
     */
    public static List<Chat> fromSOAPObject(SoapObject soapObject) throws SoapParseException {
        // The list is only returned once every child has parsed. An exception in any one child
        // discards it, and the caller gets the SoapParseException instead of a partial list.
        List<Chat> chats = new ArrayList<>();
        try{
            // Unlike Appointment, the chats are the direct children of soapObject, with no
            // wrapping list property. Every child must be a SoapObject, or the cast fails.
            for(int i = 0; i < soapObject.getPropertyCount(); i++){
                SoapObject soapChatObject = (SoapObject)soapObject.getProperty(i);

                // An absent field falls back to the default given here: empty text for strings,
                // "false" for flags and "-1" for numbers.
                String name = soapChatObject.getPropertySafely(SOAP_PROPERTY_CHAT_NAME, "").toString();
                String imageUrl = soapChatObject.getPropertySafely(SOAP_PROPERTY_CHAT_IMAGE_URL, "").toString();
                String startDateTime = soapChatObject.getPropertySafely(SOAP_PROPERTY_START_DATE_TIME, "").toString();
                String endDateTime = soapChatObject.getPropertySafely(SOAP_PROPERTY_END_DATE_TIME, "").toString();

                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text gives false.
                boolean audioCall = Boolean.parseBoolean(soapChatObject.getPropertySafely(SOAP_PROPERTY_CAN_AUDIO_CALL, "false").toString());
                boolean videoCall = Boolean.parseBoolean(soapChatObject.getPropertySafely(SOAP_PROPERTY_CAN_VIDEO_CALL, "false").toString());
                boolean locateUser = Boolean.parseBoolean(soapChatObject.getPropertySafely(SOAP_PROPERTY_CAN_LOCATE_USERS, "false").toString());
                boolean sendPush = Boolean.parseBoolean(soapChatObject.getPropertySafely(SOAP_PROPERTY_CAN_SEND_PUSH, "false").toString());
                boolean updateUserState = Boolean.parseBoolean(soapChatObject.getPropertySafely(SOAP_PROPERTY_UPDATE_USER_STATE, "false").toString());

                // Integer.parseInt throws on text that is not a plain integer. That ends the whole
                // parse, not just this chat.
                int chatType = Integer.parseInt(soapChatObject.getPropertySafely(SOAP_PROPERTY_CHAT_TYPE, "-1").toString());
                int chatRoomId = Integer.parseInt(soapChatObject.getPropertySafely(SOAP_PROPERTY_ROOM_ID, "-1").toString());
                String qbDialogId = soapChatObject.getPropertySafely(SOAP_PROPERTY_QB_DIALOG_ID, "").toString();
                // This match is exact and case-sensitive, unlike the equalsIgnoreCase test in
                // Appointment.
                qbDialogId = qbDialogId.equals("anyType{}") ? "" : qbDialogId;
                int qbDialogAdminId = Integer.parseInt(soapChatObject.getPropertySafely(SOAP_PROPERTY_QB_DIALOG_ADMIN_ID, "-1").toString());
                boolean sendPushByQB = Boolean.parseBoolean(soapChatObject.getPropertySafely(SOAP_PROPERTY_SEND_PUSH_BY_QB, "false").toString());
                boolean silenced = Boolean.parseBoolean(soapChatObject.getPropertySafely(SOAP_PROPERTY_IS_SILENCED, "false").toString());

                // hasProperty is checked first so a missing element gives null. When the element
                // is present, the text form of its value is used.
                String imgPort = soapChatObject.hasProperty(SOAP_IMAGE_PORT) ? soapChatObject.getPropertySafely(SOAP_IMAGE_PORT, null).toString() : null;
                String imgLand = soapChatObject.hasProperty(SOAP_IMAGE_LAND) ? soapChatObject.getPropertySafely(SOAP_IMAGE_LAND, null).toString() : null;
                String imgTabletPort = soapChatObject.hasProperty(SOAP_IMAGE_TABLET_PORT) ? soapChatObject.getPropertySafely(SOAP_IMAGE_TABLET_PORT, null).toString() : null;
                String imgTabletLand = soapChatObject.hasProperty(SOAP_IMAGE_TABLET_LAND) ? soapChatObject.getPropertySafely(SOAP_IMAGE_TABLET_LAND, null).toString() : null;

                Chat chat = new Chat(name,imageUrl,startDateTime,endDateTime,audioCall,videoCall,locateUser,sendPush,updateUserState,chatType,chatRoomId,qbDialogId,qbDialogAdminId,sendPushByQB,silenced,imgPort,imgLand,imgTabletPort,imgTabletLand);
                chats.add(chat);
            }
        }catch(Exception e){
            // Only this fixed message reaches the caller; the caught exception is not attached.
            throw new SoapParseException("Excepción obteniendo Chats");
        }
        return chats;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public boolean isAudioCall() {
        return audioCall;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public boolean isLocateUser() {
        return locateUser;
    }

    public boolean isSendPush() {
        return sendPush;
    }

    public boolean sendPushByQB() {
        return sendPushByQB;
    }

    public boolean isUpdateUserState() {
        return updateUserState;
    }

    public int getChatType() {
        return chatType;
    }

    public int getChatRoomId() {
        return chatRoomId;
    }

    public String getQbDialogId() { return qbDialogId; }

    public void setQbDialog(QBDialog qbDialog) {
        this.qbDialog = qbDialog;
    }

    public QBDialog getQbDialog() {
        return qbDialog;
    }

    public int getQbDialogAdminId() { return qbDialogAdminId; }

    /**
     * Changes only the id; a dialog attached earlier through setQbDialog is left unchanged.
     */
    public void setQbDialogId(String qbDialogId) {
        this.qbDialogId = qbDialogId;
    }

    public boolean isSilenced() {
        return silenced;
    }

    public void setSilenced(boolean silenced) {
        this.silenced = silenced;
    }

    /**
     * Reads the is_tablet and is_land boolean resources and maps the four combinations to imgPort,
     * imgLand, imgTabletPort and imgTabletLand. The result is null when that variant was absent
     * from the response.
     */
    public String getBackgroundUrl(Context mContext){
        boolean isTablet = mContext.getResources().getBoolean(R.bool.is_tablet);
        boolean isLand = mContext.getResources().getBoolean(R.bool.is_land);
        return !isLand && !isTablet ? imgPort : isLand && !isTablet ? imgLand : !isLand && isTablet ? imgTabletPort : isLand && isTablet ? imgTabletLand : null;
    }

    /**
     * Makes the same choice as getBackgroundUrl but returns name plus a suffix. For example, a
     * chat named Sala on a phone in landscape gives Salabg_land, so the four variants of one chat
     * get different names.
     */
    public String getBackgroundFilename(Context mContext){
        boolean isTablet = mContext.getResources().getBoolean(R.bool.is_tablet);
        boolean isLand = mContext.getResources().getBoolean(R.bool.is_land);
        return !isLand && !isTablet ? name + "bg_port" : isLand && !isTablet ? name + "bg_land" : !isLand && isTablet ? name + "bg_port_tablet" : isLand && isTablet ? name + "bg_land_tablet" : null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel, so no content flags are reported.
        return 0;
    }

    /**
     * This order differs from the constructor's parameter order, with the images following
     * chatRoomId. It is the Parcel layout, and the Parcel constructor must read the same types in
     * the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Guardamos los estados de todos los objetos
        dest.writeString(this.name);
        dest.writeString(this.imageUrl);
        dest.writeString(this.startDateTime);
        dest.writeString(this.endDateTime);
        dest.writeByte(this.audioCall ? (byte) 1 : (byte) 0);
        dest.writeByte(this.videoCall ? (byte) 1 : (byte) 0);
        dest.writeByte(this.locateUser ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sendPush ? (byte) 1 : (byte) 0);
        dest.writeByte(this.updateUserState ? (byte) 1 : (byte) 0);
        dest.writeInt(this.chatType);
        dest.writeInt(this.chatRoomId);
        dest.writeString(this.imgPort);
        dest.writeString(this.imgLand);
        dest.writeString(this.imgTabletPort);
        dest.writeString(this.imgTabletLand);
        dest.writeString(this.qbDialogId);
        // writeSerializable sends the attached dialog through Java serialization, so QBDialog must
        // stay Serializable for this call to compile.
        dest.writeSerializable(this.qbDialog);
        dest.writeInt(this.qbDialogAdminId);
        dest.writeByte(this.sendPushByQB ? (byte) 1 : (byte) 0);
        dest.writeByte(this.silenced ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirrors writeToParcel step by step. A single read out of step shifts every later field.
     */
    protected Chat(Parcel in) {
        this.name = in.readString();
        this.imageUrl = in.readString();
        this.startDateTime = in.readString();
        this.endDateTime = in.readString();
        this.audioCall = in.readByte() != 0;
        this.videoCall = in.readByte() != 0;
        this.locateUser = in.readByte() != 0;
        this.sendPush = in.readByte() != 0;
        this.updateUserState = in.readByte() != 0;
        this.chatType = in.readInt();
        this.chatRoomId = in.readInt();
        this.imgPort = in.readString();
        this.imgLand = in.readString();
        this.imgTabletPort = in.readString();
        this.imgTabletLand = in.readString();
        this.qbDialogId = in.readString();
        // The cast back to QBDialog matches the writeSerializable call in writeToParcel.
        this.qbDialog = (QBDialog) in.readSerializable();
        this.qbDialogAdminId = in.readInt();
        this.sendPushByQB = in.readByte() != 0;
        this.silenced = in.readByte() != 0;
    }

    /**
     * Required by Parcelable so Android can rebuild Chat objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
