/*
 * Declares storage for the current user: reading, storing, and deleting by string id.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.model;

import com.galsato.paramicolegio.ciudaddelmar.model.User;

public interface UserDAO {
    User getCurrentUser();
    void setCurrentUser(User user);
    void deleteUser(String id);
}
