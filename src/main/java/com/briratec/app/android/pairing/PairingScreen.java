/*
 * Identifies each page of the pairing flow; PairingManager finds pager positions through these
 * values.
 */
package com.briratec.app.android.pairing;

public enum PairingScreen {
  PREP,
  DETECT,
  CONNECT,
  SUCCESS,
  FIRMWARE_CHECK_UPDATE,
  FIRMWARE_UPDATE_FOUND,
  TUTORIALS,
  POST_PAIRING
}
