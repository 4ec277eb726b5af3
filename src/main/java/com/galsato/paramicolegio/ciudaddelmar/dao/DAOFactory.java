/*
 * Abstract factory for the user, appointment, message and document data-access objects; a
 * statically held strategy decides which concrete factory getDAOFactory builds, a new one per
 * call.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao;

import android.content.Context;

import com.galsato.paramicolegio.ciudaddelmar.dao.model.AppointmentDAO;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.DocumentDAO;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.MessageDAO;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.UserDAO;

public abstract class DAOFactory {

    private static DAOStrategy DAO_STRATEGY;

    public static void setDaoStrategy(DAOStrategy strategy) {
        DAO_STRATEGY = strategy;
    }

    public static DAOFactory getDAOFactory(Context context){
        // Throws NullPointerException if setDaoStrategy has not run yet.
        return DAO_STRATEGY.newDaoFactory(context);
    }

    public abstract UserDAO getUserDAO();

    public abstract AppointmentDAO getAppointmentDAO();

    public abstract MessageDAO getMessageDAO();

    public abstract DocumentDAO getDocumentDAO();
}
