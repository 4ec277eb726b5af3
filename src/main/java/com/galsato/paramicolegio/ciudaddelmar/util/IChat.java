/*
 * Contract for a chat session that sends QuickBlox messages over Smack XMPP and can be released
 * afterwards.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface IChat {

    void sendMessage(QBChatMessage qbChatMessage) throws XMPPException, SmackException.NotConnectedException;

    void release() throws XMPPException;

}
