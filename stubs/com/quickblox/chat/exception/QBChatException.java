// Stand-in for the chat SDK's chat error, written from the app's callers (a listener parameter type only).
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
    public QBChatException(String message) {
        super(message);
    }
}
