/*
 * Static helpers that return either a new User or the one User.getInstance gives for an id.
 */
package com.briratec.rest;

public class UserMocker {
    private UserMocker() {}

    public static User getUser() {
        return new User();
    }

    public static User getUser(long uId) {
        return User.getInstance(uId);
    }
}
