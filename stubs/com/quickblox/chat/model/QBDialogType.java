// Stand-in for the chat SDK's dialog type, written from the app's callers: codes 2 (group) and 3 (private),
// compared with the web service's ChatType.
package com.quickblox.chat.model;

public enum QBDialogType {
    GROUP(2), PRIVATE(3);

    private final int code;

    QBDialogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The type with that code, or null. */
    public static QBDialogType parseByCode(int code) {
        for (QBDialogType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
