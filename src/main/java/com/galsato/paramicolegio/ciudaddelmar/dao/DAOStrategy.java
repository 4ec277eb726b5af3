/*
 * Plug-in point that decides which concrete DAOFactory getDAOFactory returns.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao;

import android.content.Context;

public interface DAOStrategy {
    DAOFactory newDaoFactory(Context context);
}
