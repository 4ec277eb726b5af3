/*
 * Declares the appointment store operations: reading all appointments, bulk insert from a list,
 * update, delete by id or all, and counting pending ones.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.model;

import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;

import java.util.List;

public interface AppointmentDAO {

    List<Appointment> getAllAppointments();
    void insertAppointment(List<Appointment> appointments);
    void updateAppointment(Appointment appointment);
    void deleteAppointment(int id);
    int getPendingAppointmentsCount();
    void deleteAllAppointments();
}
