/*
 * Supplies the SQLite-backed managers: every getter delegates to that manager's getInstance with
 * the context given at construction.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao;

import android.content.Context;

import com.galsato.paramicolegio.ciudaddelmar.dao.database.DBAppointmentManager;
import com.galsato.paramicolegio.ciudaddelmar.dao.database.DBDocumentManager;
import com.galsato.paramicolegio.ciudaddelmar.dao.database.DBMessageManager;
import com.galsato.paramicolegio.ciudaddelmar.dao.database.DBUserManager;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.AppointmentDAO;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.DocumentDAO;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.MessageDAO;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.UserDAO;

public class DatabaseDAOFactory extends DAOFactory {

    private Context context;

    /**
     * Keeps the context for passing to the managers; nothing is opened here.
     */
    public DatabaseDAOFactory(Context context){
        this.context = context;
    }

    @Override
    public UserDAO getUserDAO() {
        return DBUserManager.getInstance(context);
    }

    @Override
    public AppointmentDAO getAppointmentDAO(){
        // DBAppointmentManager and DBDocumentManager keep a single instance, so for them the
        // context counts only on the first call, and later factories get the instance built then.
        return DBAppointmentManager.getInstance(context);
    }

    @Override
    public MessageDAO getMessageDAO() {
        return DBMessageManager.getInstance(context);
    }

    @Override
    public DocumentDAO getDocumentDAO() {
        return DBDocumentManager.getInstance(context);
    }
}
