/*
 * Strategy that makes DAOFactory produce a fresh DatabaseDAOFactory for the given context each
 * time.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao;

import android.content.Context;

public class DatabaseDAOStrategy implements DAOStrategy {

    @Override
    public DAOFactory newDaoFactory(Context context) {
        return new DatabaseDAOFactory(context);
    }
}
