/*
 * Sorts Appointment objects by their own natural ordering, so this comparator gives the same order
 * as Appointment.compareTo.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;

import java.util.Comparator;

public class AppointmentComparator implements Comparator<Appointment> {
    @Override
    public int compare(Appointment appointment1, Appointment appointment2) {
        return appointment1.compareTo(appointment2);
    }
}
