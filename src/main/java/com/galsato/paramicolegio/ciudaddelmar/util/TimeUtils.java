package com.galsato.paramicolegio.ciudaddelmar.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats message times.
 */
public class TimeUtils {

    /**
     * Date and time of an epoch time in milliseconds, e.g. "05/03/2016 17:42". Zero (no date)
     * gives "".
     */
    public static String millisToLongDHMS(long millis) {
        if (millis <= 0) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return dateFormat.format(new Date(millis));
    }
}
