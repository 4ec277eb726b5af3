// Stand-in for the chat SDK's user, written from the app's callers: id, login, password, full name.
package com.quickblox.users.model;

public class QBUser {
    private Integer id;
    private String login;
    private String password;
    private String fullName;

    public QBUser() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
