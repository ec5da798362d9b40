/*
 * Defines a protocol buffer lite message with two string fields, title (field 1) and text (field
 * 2), plus its Builder and a read-only interface that both implement. One immutable
 * DEFAULT_INSTANCE is where builders start, the prototype for parsing, and the source of cleared
 * values. A builder starts from that shared instance and copies it before its first change, then
 * calls the message's private setters. The library drives parsing, merging and builder creation
 * through dynamicMethod, while getSerializedSize and writeTo encode only non-empty strings.
 */
package com.briratec.proto.scmp;

public final class ApiMessageNotificationOuterClass {
  /**
   * Only holds the message types and is never instantiated.
   */
  private ApiMessageNotificationOuterClass() {}
  /**
   * No extensions are declared, so there is nothing to add to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * Notification message with a title and a text.
   */
  public  static final class ApiMessageNotification extends
      com.google.protobuf.GeneratedMessageLite<
          ApiMessageNotification, ApiMessageNotification.Builder> implements
      ApiMessageNotificationOrBuilder {
    /**
     * Both fields start as empty strings, so getters never return null and the serialization and
     * merge code can call isEmpty directly.
     */
    private ApiMessageNotification() {
      title_ = "";
      text_ = "";
    }
    /**
     * Field 1 is length-delimited on the wire, giving tag (1 << 3) | 2 = 10, the case read in the
     * stream merge.
     */
    public static final int TITLE_FIELD_NUMBER = 1;
    private java.lang.String title_;
    /**
     *
     *** Title of the message
     **
     *
     *
     * <code>optional string title = 1;</code>
     */
    public java.lang.String getTitle() {
      return title_;
    }
    /**
     *
     *** Title of the message
     **
     *
     *
     * <code>optional string title = 1;</code>
     */
    public com.google.protobuf.ByteString
        getTitleBytes() {
      // Encodes the string as UTF-8 on every call; nothing is cached.
      return com.google.protobuf.ByteString.copyFromUtf8(title_);
    }
    /**
     *
     *** Title of the message
     **
     *
     *
     * <code>optional string title = 1;</code>
     */
    private void setTitle(
        java.lang.String value) {
      // Setters on the message are private; callers change values through the Builder, which
      // copies first. Rejecting null keeps the field non-null.
      if (value == null) {
    throw new NullPointerException();
  }
  
      title_ = value;
    }
    /**
     *
     *** Title of the message
     **
     *
     *
     * <code>optional string title = 1;</code>
     */
    private void clearTitle() {
      
      // Resets to the default instance's value, the empty string set in the constructor.
      title_ = getDefaultInstance().getTitle();
    }
    /**
     *
     *** Title of the message
     **
     *
     *
     * <code>optional string title = 1;</code>
     */
    private void setTitleBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Rejects bytes that are not valid UTF-8 before decoding them.
  checkByteStringIsUtf8(value);
      title_ = value.toStringUtf8();
    }

    /**
     * Field 2 gives tag (2 << 3) | 2 = 18 on the wire.
     */
    public static final int TEXT_FIELD_NUMBER = 2;
    private java.lang.String text_;
    /**
     *
     *** Text of the message
     **
     *
     *
     * <code>optional string text = 2;</code>
     */
    public java.lang.String getText() {
      return text_;
    }
    /**
     *
     *** Text of the message
     **
     *
     *
     * <code>optional string text = 2;</code>
     */
    public com.google.protobuf.ByteString
        getTextBytes() {
      // Like the title, encoded anew on each call.
      return com.google.protobuf.ByteString.copyFromUtf8(text_);
    }
    /**
     *
     *** Text of the message
     **
     *
     *
     * <code>optional string text = 2;</code>
     */
    private void setText(
        java.lang.String value) {
      // Same null rule as setTitle.
      if (value == null) {
    throw new NullPointerException();
  }
  
      text_ = value;
    }
    /**
     *
     *** Text of the message
     **
     *
     *
     * <code>optional string text = 2;</code>
     */
    private void clearText() {
      
      // Resets to the empty string taken from the default instance.
      text_ = getDefaultInstance().getText();
    }
    /**
     *
     *** Text of the message
     **
     *
     *
     * <code>optional string text = 2;</code>
     */
    private void setTextBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Same UTF-8 check as setTitleBytes.
  checkByteStringIsUtf8(value);
      text_ = value.toStringUtf8();
    }

    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Each parseFrom overload passes DEFAULT_INSTANCE to the library helper as the prototype;
      // the helper gets a new mutable instance from it and merges the input into that instance
      // through dynamicMethod, leaving the default untouched.
      return parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // The registry is passed through, although this message declares no extensions.
      return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseFrom(DEFAULT_INSTANCE, input);
    }
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    /**
     * Reads a length prefix before the message, so several messages can be read one after another
     * from a single stream.
     */
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return parseFrom(DEFAULT_INSTANCE, input);
    }
    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * toBuilder on the default instance asks dynamicMethod for NEW_BUILDER, so the new builder
     * starts with empty title and text.
     */
    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification prototype) {
      // mergeFrom copies only the prototype's non-empty fields, following the VISIT merge rule.
      return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * Builder for notification messages.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification, Builder> implements
        com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotificationOrBuilder {
      // Construct using com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.newBuilder()
      private Builder() {
        // The builder first points at the shared immutable default; copyOnWrite replaces it with a
        // private copy before the first change.
        super(DEFAULT_INSTANCE);
      }


      /**
       *
       *** Title of the message
       **
       *
       *
       * <code>optional string title = 1;</code>
       */
      public java.lang.String getTitle() {
        // Reads go straight to the current instance, with no copy.
        return instance.getTitle();
      }
      /**
       *
       *** Title of the message
       **
       *
       *
       * <code>optional string title = 1;</code>
       */
      public com.google.protobuf.ByteString
          getTitleBytes() {
        return instance.getTitleBytes();
      }
      /**
       *
       *** Title of the message
       **
       *
       *
       * <code>optional string title = 1;</code>
       */
      public Builder setTitle(
          java.lang.String value) {
        // copyOnWrite must come before the change; without it the setter would modify the shared
        // default instance or a message already returned by build.
        copyOnWrite();
        instance.setTitle(value);
        return this;
      }
      /**
       *
       *** Title of the message
       **
       *
       *
       * <code>optional string title = 1;</code>
       */
      public Builder clearTitle() {
        // Clearing follows the same copy-first order.
        copyOnWrite();
        instance.clearTitle();
        return this;
      }
      /**
       *
       *** Title of the message
       **
       *
       *
       * <code>optional string title = 1;</code>
       */
      public Builder setTitleBytes(
          com.google.protobuf.ByteString value) {
        // Invalid UTF-8 fails in the message's setter after the copy, so the builder already holds
        // its own instance when the exception is thrown.
        copyOnWrite();
        instance.setTitleBytes(value);
        return this;
      }

      /**
       *
       *** Text of the message
       **
       *
       *
       * <code>optional string text = 2;</code>
       */
      public java.lang.String getText() {
        return instance.getText();
      }
      /**
       *
       *** Text of the message
       **
       *
       *
       * <code>optional string text = 2;</code>
       */
      public com.google.protobuf.ByteString
          getTextBytes() {
        return instance.getTextBytes();
      }
      /**
       *
       *** Text of the message
       **
       *
       *
       * <code>optional string text = 2;</code>
       */
      public Builder setText(
          java.lang.String value) {
        // Same copy-first order as setTitle.
        copyOnWrite();
        instance.setText(value);
        return this;
      }
      /**
       *
       *** Text of the message
       **
       *
       *
       * <code>optional string text = 2;</code>
       */
      public Builder clearText() {
        copyOnWrite();
        instance.clearText();
        return this;
      }
      /**
       *
       *** Text of the message
       **
       *
       *
       * <code>optional string text = 2;</code>
       */
      public Builder setTextBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setTextBytes(value);
        return this;
      }
    }

    /**
     * The single entry point the library calls for lifecycle operations; each case answers one
     * MethodToInvoke value.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification();
        }
        // A non-null result means initialized; there are no required fields, so the check always
        // passes.
        case IS_INITIALIZED: {
          return DEFAULT_INSTANCE;
        }
        // There is nothing to freeze: both fields are immutable strings and there are no repeated
        // fields.
        case MAKE_IMMUTABLE: {
          return null;
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        // Used for merging and comparing; each side's string counts as set when it is non-empty.
        // Under merge, the other message's non-empty value wins, e.g. title "A" merged with ""
        // stays "A", and merged with "B" becomes "B".
        case VISIT: {
          Visitor visitor = (Visitor) arg0;
          com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification other = (com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification) arg1;
          title_ = visitor.visitString(!title_.isEmpty(),
              title_, !other.title_.isEmpty(), other.title_);
          text_ = visitor.visitString(!text_.isEmpty(),
              text_, !other.text_.isEmpty(), other.text_);

          if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor
              .INSTANCE) {

          }
          return this;
        }
        case MERGE_FROM_STREAM: {
          com.google.protobuf.CodedInputStream input =
              (com.google.protobuf.CodedInputStream) arg0;
          com.google.protobuf.ExtensionRegistryLite extensionRegistry =
              (com.google.protobuf.ExtensionRegistryLite) arg1;
          // Reads tags until tag 0 at the end of input; a field seen twice is overwritten, so the
          // last value wins. Unknown tags are skipped, and skipField returning false, as for an
          // end-group tag, also stops reading.
          try {
            boolean done = false;
            while (!done) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                default: {
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
                }
                case 10: {
                  // Rejects string data that is not valid UTF-8.
                  java.lang.String s = input.readStringRequireUtf8();

                  title_ = s;
                  break;
                }
                case 18: {
                  java.lang.String s = input.readStringRequireUtf8();

                  text_ = s;
                  break;
                }
              }
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // dynamicMethod declares no checked exceptions, so parse errors are wrapped in a
            // RuntimeException with the partly filled message attached.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (java.io.IOException e) {
            // Other I/O errors are first turned into InvalidProtocolBufferException with the same
            // message text, so both error paths carry the same type.
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          } finally {
          }
        }
        // Also reached by fall-through after a successful stream merge, which therefore returns
        // DEFAULT_INSTANCE.
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          // Double-checked locking: PARSER is volatile and is created at most once under the class
          // lock, then shared by all callers.
          if (PARSER == null) { synchronized (com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.class) {
                if (PARSER == null) {
                  PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                }
              }}
          return PARSER;
        }
      }
      // Any other MethodToInvoke value is not supported by this message.
      throw new UnsupportedOperationException();
    }


    public int getSerializedSize() {
      // The size is cached after the first computation; -1 means not yet computed.
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      // Empty strings add nothing, matching writeTo, e.g. title "Hi" with empty text gives 1 tag
      // byte, 1 length byte and 2 data bytes, so 4.
      if (!title_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(1, getTitle());
      }
      if (!text_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(2, getText());
      }
      memoizedSerializedSize = size;
      return size;
    }

    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Writes field 1 and then field 2 and skips empty strings, so the bytes written agree with
      // getSerializedSize.
      if (!title_.isEmpty()) {
        output.writeString(1, getTitle());
      }
      if (!text_.isEmpty()) {
        output.writeString(2, getText());
      }
    }

    private static final com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification DEFAULT_INSTANCE;
    static {
      // Built once when the class loads and made immutable, because builders, parsers and the
      // clear methods all share it.
      DEFAULT_INSTANCE = new ApiMessageNotification();
      DEFAULT_INSTANCE.makeImmutable();
    }

    public static com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Created lazily in the GET_PARSER case.
     */
    private static volatile com.google.protobuf.Parser<ApiMessageNotification> PARSER;

    public static com.google.protobuf.Parser<ApiMessageNotification> parser() {
      // getParserForType reaches the GET_PARSER case of dynamicMethod.
      return DEFAULT_INSTANCE.getParserForType();
    }
  }


  /**
   * Read access shared by the message and its Builder, so code can read title and text from
   * either.
   */
  public interface ApiMessageNotificationOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     *
     *** Title of the message
     **
     *
     *
     * <code>optional string title = 1;</code>
     */
    String getTitle();
    /**
     *
     *** Title of the message
     **
     *
     *
     * <code>optional string title = 1;</code>
     */
    com.google.protobuf.ByteString
        getTitleBytes();

    /**
     *
     *** Text of the message
     **
     *
     *
     * <code>optional string text = 2;</code>
     */
    String getText();
    /**
     *
     *** Text of the message
     **
     *
     *
     * <code>optional string text = 2;</code>
     */
    com.google.protobuf.ByteString
        getTextBytes();
  }
}
