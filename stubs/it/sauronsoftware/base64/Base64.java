/*
 * Replacement for the sauronsoftware Base64 library (not served by any registry), written from its
 * one caller (model/ChatConfig): decodes Base64 text to text, handing on to the platform's Base64.
 */
package it.sauronsoftware.base64;

import java.nio.charset.Charset;

public class Base64 {

    public static String decode(String text) {
        return new String(android.util.Base64.decode(text, android.util.Base64.DEFAULT), Charset.forName("UTF-8"));
    }
}
