/*
 * Holds one immutable sleep-state sample for a session. It is built through the package-private
 * Builder, whose setters chain and whose build passes the builder itself to the private
 * constructor.
 */
package com.briratec.rest;

import java.io.Serializable;
import java.util.Date;

/**
 * A class encapsulating the sleep state of a sleep session at a point in time.
 */
public class SleepSessionDetailData implements Serializable {
    private final String           sessionId;
    private final Date             timestamp;
    private final SleepType        state;
    private SleepSessionDetailData(Builder builder) {
        this.sessionId = builder.sessionId;
        this.timestamp = builder.timestamp;
        this.state = builder.state;

        // All three fields are required; the check runs after copying, so building with any of
        // them unset throws NullPointerException and returns no instance.
        if (this.sessionId == null || this.timestamp == null || this.state == null) {
            throw new NullPointerException("sessionId, timestamp, and state must be defined");
        }
    }
    public String getSessionId() {
        return sessionId;
    }
    public Date getTimestamp() {
        return timestamp;
    }
    public SleepType getState() {
        return state;
    }

    /**
     * A builder for the {@link SleepSessionDetailData} class.
     */
    static class Builder {
        /**
         * Builder fields start as null, so each of the three setters must be called before build.
         */
        private String sessionId;
        private Date timestamp;
        private SleepType state;
        Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }
        Builder timestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }
        Builder state(SleepType state) {
            this.state = state;
            return this;
        }
        SleepSessionDetailData build() {
            return new SleepSessionDetailData(this);
        }
    }
}
