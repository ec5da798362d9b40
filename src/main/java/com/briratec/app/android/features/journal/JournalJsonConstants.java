/*
 * Holds the JSON field names used when reading journal messages; the class and its fields are
 * package-private, so only this package refers to them.
 */
package com.briratec.app.android.features.journal;

/**
 * Constants for parsing Journal messages in JSON format.
 */
class JournalJsonConstants {
  static final String DATA = "data";
  static final String ATTRIBUTES = "attributes";
  static final String ID = "id";
  static final String TYPE = "type";
  static final String TIMESTAMP = "timestamp";
  static final String JOURNALS = "journals";
  static final String JOURNAL = "journal";
  static final String DATE = "date";
  static final String USER = "user";
  static final String ENTRIES = "entries";
  /**
   * The alarm journal subtype is read from the plain key subtype.
   */
  static final String ALARM_JOURNAL_SUBTYPE = "subtype";
  static final String JOURNAL_TYPE = "journalType";
  static final String VALUE = "value";
  static final String STREAK = "streak";
  static final String CURRENT_STREAK = "current";
  /**
   * The best streak is read from the key largest.
   */
  static final String BEST_STREAK = "largest";
}
