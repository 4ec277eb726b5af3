package com.galsato.paramicolegio.ciudaddelmar.model;

/**
 * Datos de acceso que dejó guardados la versión anterior de la aplicación.
 */
public class OldUser {

    private String username;
    private String password;

    public OldUser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
