/*
 * Builds notification or survey messages from a server JSON object, parsing trigger and expiry
 * times as UTC and storing them as epoch milliseconds. Instances are created only through
 * getMessageFromSBWJSON and are then read through getters.
 */
package com.briratec.app.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {

  public enum Type {
    NOTIFICATION,
    SURVEY,
  }

  public static final String BUNDLE_MESSAGE_ARRAY = "bundle_message_array";

  /**
   * messageID, text, trigger, expires and vibrate are required and throw when missing, while name
   * defaults to an empty string through optString. A time that does not match the pattern throws
   * ParseException.
   */
  public static Message getMessageFromSBWJSON(JSONObject srcJson) throws JSONException, ParseException {
    final Message result = new Message();

    result.setMessageId(srcJson.getInt("messageID"));
    result.setName(srcJson.optString("name"));
    result.setText(srcJson.getString("text"));

    // The pattern expects a literal T with a space on each side between date and time, and has no
    // seconds.
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'T' HH:mm", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    final Date trigger = formatter.parse(srcJson.getString("trigger"));
    result.setTrigger(trigger.getTime());

    final Date expire = formatter.parse(srcJson.getString("expires"));
    result.setExpires(expire.getTime());

    // The check is case-sensitive: only a value beginning with an upper-case Y enables vibration,
    // so lowercase yes does not.
    boolean vibrate = srcJson.getString("vibrate").startsWith("Y");
    result.setVibrate(vibrate);

    final JSONObject response = srcJson.optJSONObject("response");
    if (response != null) {
      // The number indexes the enum: 0 gives NOTIFICATION, 1 gives SURVEY, and any other value
      // throws ArrayIndexOutOfBoundsException.
      final Type type = Type.values()[response.optInt("type", Type.NOTIFICATION.ordinal())];
      result.setType(type);
    } else {
      result.setType(Type.NOTIFICATION);
    }

    return result;
  }

  private long expires;
  private int messageId;

  private String name;

  private String text;

  private long trigger;

  private Type type;

  private boolean vibrate;

  private Message() {
  }

  public long getExpires() {
    return expires;
  }

  public int getMessageId() {
    return messageId;
  }

  public String getName() {
    return name;
  }

  public String getText() {
    return text;
  }

  public long getTrigger() {
    return trigger;
  }

  public Type getType() {
    return type;
  }

  public boolean isVibrate() {
    return vibrate;
  }

  public void setExpires(long expires) {
    this.expires = expires;
  }

  public void setMessageId(int messageId) {
    this.messageId = messageId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setTrigger(long trigger) {
    this.trigger = trigger;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public void setVibrate(boolean vibrate) {
    this.vibrate = vibrate;
  }

}
