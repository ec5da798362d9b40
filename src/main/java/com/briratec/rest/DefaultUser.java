/*
 * Abstract serializable base for user records. It holds a motion state, a Facebook id, a numeric
 * Briratec user id and a lazily created map of named extras, and subclasses in this package fill
 * these package-private fields directly.
 */
package com.briratec.rest;

import com.briratec.app.model.Extra;

import java.io.Serializable;
import java.util.HashMap;

abstract public class DefaultUser implements Serializable{
    Motion motionState;
    String facebookId;
    long briratecUserId;
    /**
     * Stays null until the first putExtra, so getExtra returns null for an unknown name and also
     * before any extra has been stored.
     */
    HashMap<String, Extra> extras;

    DefaultUser(){
        motionState = new Motion();
    }

    void setBriratecUserId(long id) { briratecUserId = id; }
    public final long getBriratecUserId() { return briratecUserId; }

    public Extra getExtra( final String name )
    {
        if( extras != null )
            return extras.get(name);
        return null;
    }
    public void putExtra( final String name, Extra value )
    {
        if( extras == null )
            extras = new HashMap<>();
        extras.put(name, value);
    }

    public Motion getMotionState() { return motionState; }

    public void setMotionState(Motion motionState) {
        if (motionState == null) {
            throw new IllegalArgumentException("Input may not be null.");
        }
        this.motionState = motionState;
    }

    void setFacebookId(String id) { facebookId = id; }

    public String getFacebookId() { return facebookId; }
}
