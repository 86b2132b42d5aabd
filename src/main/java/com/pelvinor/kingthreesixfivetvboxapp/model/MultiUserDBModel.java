/*
 * A mutable bean with one getter and one setter per field and no validation, so any field can be
 * null until it is set.
 */
package com.pelvinor.kingthreesixfivetvboxapp.model;

/**
 * One stored playlist: its server (magportal), its credentials or activation code, and the API
 * it logs in with (loggedInUsing).
 */
public class MultiUserDBModel {
    private String name;
    /**
     * username and password go out as query parameters or to the token call. ImportDataRepository
     * sends an empty string when either is null.
     */
    private String username;
    private String password;
    private String magportal;
    private String activationCode;
    /**
     * loggedInUsing chooses the validation path. TYPE_ONESTREAM_API goes through the token flow in
     * validateLoginMultiDns, any other value takes the player-API check, and onValidAccount
     * reports TYPE_CODES as TYPE_API.
     */
    private String loggedInUsing;
    private String playlistIcon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMagportal() {
        return magportal;
    }

    public void setMagportal(String magportal) {
        this.magportal = magportal;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getLoggedInUsing() {
        return loggedInUsing;
    }

    public void setLoggedInUsing(String loggedInUsing) {
        this.loggedInUsing = loggedInUsing;
    }

    public String getPlaylistIcon() {
        return playlistIcon;
    }

    public void setPlaylistIcon(String playlistIcon) {
        this.playlistIcon = playlistIcon;
    }
}
