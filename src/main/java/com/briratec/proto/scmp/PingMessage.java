/*
 * Defines a protobuf-lite message, Ping, with one string field, text, at field number 1. Every
 * static parseFrom and parseDelimitedFrom overload hands DEFAULT_INSTANCE to GeneratedMessageLite
 * as the prototype. The library then calls back into dynamicMethod to get the parser, a fresh
 * mutable instance or a builder, or to merge fields from a stream or from another message. Builder
 * never sets fields directly. It calls copyOnWrite and then the message's private setters, so
 * messages it has already built stay unchanged. DEFAULT_INSTANCE is frozen in a static block and
 * shared by every call that needs a prototype.
 */
package com.briratec.proto.scmp;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holder for the message type only; the private constructor means it is never instantiated.
 */
public final class PingMessage {
    private PingMessage() {
    }

    /**
     * The message declares no extensions, so there is nothing to register.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface PingOrBuilder extends MessageLiteOrBuilder {
        String getText();

        ByteString getTextBytes();
    }

    public static final class Ping extends GeneratedMessageLite<Ping, Ping.Builder> implements PingOrBuilder {
        /**
         * On the wire this field's tag is (1 << 3) | 2 = 10, length-delimited, which is the value
         * the parse loop in dynamicMethod matches.
         */
        public static final int TEXT_FIELD_NUMBER = 1;
        /**
         * Shared prototype used by parsing, builders and getDefaultInstance; its text stays ""
         * because it is made immutable in the static block.
         */
        private static final Ping DEFAULT_INSTANCE = new Ping();
        /**
         * Lazily built table from MethodToInvoke ordinals to the case numbers used in
         * dynamicMethod. Concurrent first calls may each build it, but every build fills the same
         * values.
         */
        private static int[] methodToInvokeSwitchesValues = null;
        /**
         * Volatile so the double-checked creation in dynamicMethod case 2 publishes a fully built
         * parser to other threads.
         */
        private static volatile Parser<Ping> PARSER;
        /**
         * Empty string doubles as "not set": writeTo and getSerializedSize skip the field when it
         * is empty.
         */
        private String text_ = "";

        private Ping() {
        }

        public static Ping getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Ping> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Ping parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Ping parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Ping parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Ping parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Ping parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Ping parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Ping parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Ping parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Ping parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Ping parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(Ping prototype) {
            // Starts from a builder over a fresh instance, then copies the prototype's fields in
            // through the visitor merge in dynamicMethod case 8.
            return ((Builder) DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * Enum constants that the running protobuf library lacks raise NoSuchFieldError and are
         * left at 0. Constants the table does not name also stay 0. Either way dynamicMethod sends
         * them to its default branch, which throws UnsupportedOperationException.
         */
        private static int[] getMethodToInvokeSwitchesValues() {
            if (methodToInvokeSwitchesValues != null) {
                return methodToInvokeSwitchesValues;
            }
            int[] switchValues = new int[MethodToInvoke.values().length];
            try {
                switchValues[MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                switchValues[MethodToInvoke.GET_PARSER.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }
            try {
                switchValues[MethodToInvoke.IS_INITIALIZED.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }
            try {
                switchValues[MethodToInvoke.MAKE_IMMUTABLE.ordinal()] = 4;
            } catch (NoSuchFieldError e) {
            }
            try {
                switchValues[MethodToInvoke.MERGE_FROM_STREAM.ordinal()] = 5;
            } catch (NoSuchFieldError e) {
            }
            try {
                switchValues[MethodToInvoke.NEW_BUILDER.ordinal()] = 6;
            } catch (NoSuchFieldError e) {
            }
            try {
                switchValues[MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 7;
            } catch (NoSuchFieldError e) {
            }
            try {
                switchValues[MethodToInvoke.VISIT.ordinal()] = 8;
            } catch (NoSuchFieldError e) {
            }
            methodToInvokeSwitchesValues = switchValues;
            return switchValues;
        }

        /**
         * A null value throws NullPointerException before text_ is touched, so the message keeps
         * its previous text.
         */
        private void setText(String str) {
            if (str != null) {
                this.text_ = str;
                return;
            }
            throw new NullPointerException();
        }

        private void clearText() {
            // Restores the default instance's text, which is "".
            this.text_ = getDefaultInstance().getText();
        }

        /**
         * The bytes are checked for valid UTF-8 before decoding, so invalid input is rejected and
         * text_ keeps its old value.
         */
        private void setTextBytes(ByteString value) {
            if (value != null) {
                checkByteStringIsUtf8(value);
                this.text_ = value.toStringUtf8();
                return;
            }
            throw new NullPointerException();
        }

        public String getText() {
            return this.text_;
        }

        public ByteString getTextBytes() {
            // Encodes text_ afresh on each call; the result is not cached.
            return ByteString.copyFromUtf8(this.text_);
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            // Dispatch goes through the ordinal table, not the enum directly; an unmapped constant
            // yields 0 and lands in default.
            switch (getMethodToInvokeSwitchesValues()[method.ordinal()]) {
                case 1:
                    // GET_DEFAULT_INSTANCE falls out of the switch to the final return of
                    // DEFAULT_INSTANCE.
                    break;
                case 2:
                    // Double-checked locking: the parser is created at most once under the class
                    // lock, and later calls read the volatile field without locking.
                    if (PARSER == null) {
                        synchronized (Ping.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                // IS_INITIALIZED: any non-null return signals "initialized"; this message has no
                // required fields, so it always qualifies.
                case 3:
                    return DEFAULT_INSTANCE;
                // MAKE_IMMUTABLE has nothing to freeze, because the only field is an immutable
                // String.
                case 4:
                    return null;
                // Reads tags until tag 0 (end of input) or until skipField returns false (end of a
                // group). A repeated tag 10 overwrites text_, so the last occurrence wins. Unknown
                // fields are skipped and not kept.
                case 5:
                    boolean done = false;
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    // Invalid UTF-8 makes this throw
                                    // InvalidProtocolBufferException, which is handled by the
                                    // catch below.
                                    this.text_ = input.readStringRequireUtf8();
                                    break;
                                default:
                                    if (input.skipField(tag)) {
                                        break;
                                    } else {
                                        done = true;
                                        break;
                                    }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Parse errors leave dynamicMethod as RuntimeException wrapping an
                            // InvalidProtocolBufferException that carries this partly filled
                            // message; plain IOExceptions are converted to the same form.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage())
                                    .setUnfinishedMessage(this));
                        }
                    }
                    break;
                case 6:
                    return new Builder();
                case 7:
                    return new Ping();
                case 8:
                    // VISIT serves both merging and comparison; presence is passed as "text is
                    // non-empty". With the merge visitor, mine "a" and other "" keep "a", while
                    // other "b" replaces it.
                    Visitor visitor = (Visitor) arg0;
                    Ping other = (Ping) arg1;
                    this.text_ = visitor.visitString(!this.text_.isEmpty(), this.text_, !other.text_.isEmpty(), other.text_);
                    if (visitor == MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                default:
                    throw new UnsupportedOperationException();
            }
            // Reached by GET_DEFAULT_INSTANCE and by MERGE_FROM_STREAM after the loop ends.
            return DEFAULT_INSTANCE;
        }

        /**
         * A message with empty text writes nothing, so the default message serializes to zero
         * bytes.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.text_.isEmpty()) {
                output.writeString(1, getText());
            }
        }

        /**
         * memoizedSerializedSize holds -1 until first computed. For text "hi": 1 tag byte + 1
         * length byte + 2 data bytes = 4.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if (!this.text_.isEmpty()) {
                size2 = CodedOutputStream.computeStringSize(1, getText()) + 0;
            }
            this.memoizedSerializedSize = size2;
            return size2;
        }

        static {
            // Freezes the shared prototype once the class loads, before any parser or builder uses
            // it.
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Every mutator calls copyOnWrite before touching the wrapped instance, so a message
         * already returned by build() is not changed by later edits.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Ping, Builder> implements PingOrBuilder {
            private Builder() {
                // The base constructor gets its working instance from the prototype through
                // dynamicMethod (NEW_MUTABLE_INSTANCE, case 7).
                super(Ping.DEFAULT_INSTANCE);
            }

            public String getText() {
                return this.instance.getText();
            }

            public ByteString getTextBytes() {
                return this.instance.getTextBytes();
            }

            public Builder setText(String value) {
                copyOnWrite();
                ((Ping) this.instance).setText(value);
                return this;
            }

            public Builder clearText() {
                copyOnWrite();
                ((Ping) this.instance).clearText();
                return this;
            }

            public Builder setTextBytes(ByteString value) {
                copyOnWrite();
                ((Ping) this.instance).setTextBytes(value);
                return this;
            }
        }
    }
}
