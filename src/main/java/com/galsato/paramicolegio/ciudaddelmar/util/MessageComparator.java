/*
 * Sorts Message objects by their own natural ordering through Message.compareTo.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import com.galsato.paramicolegio.ciudaddelmar.model.Message;

import java.util.Comparator;

public class MessageComparator implements Comparator<Message> {
    @Override
    public int compare(Message msg1, Message msg2) {
        return msg1.compareTo(msg2);
    }
}
