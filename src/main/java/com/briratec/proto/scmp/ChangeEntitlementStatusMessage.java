/*
 * Defines the protobuf-lite message for an entitlement change: a tracker subscription status enum
 * plus the transaction id string it belongs to. The static parseFrom and parseDelimitedFrom
 * methods hand DEFAULT_INSTANCE to the protobuf runtime, which calls back into dynamicMethod to
 * create a fresh instance, read fields off the wire and merge. getSerializedSize and writeTo skip
 * any field still at its default, so an all-default message encodes to zero bytes. Builder changes
 * values only through the message's private setters, after copy-on-write of its working instance.
 */
package com.briratec.proto.scmp;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Outer holder for the entitlement-change push message. It is never instantiated and has no
 * extensions to register.
 */
public final class ChangeEntitlementStatusMessage {

    private ChangeEntitlementStatusMessage() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface ChangeEntitlementStatusOrBuilder extends MessageLiteOrBuilder {

        /**
         * Raw wire number of the status, returned even when it matches no enum constant.
         */
        int getTrackerEntitlementStatusValue();

        ChangeEntitlementStatus.TrackerEntitlementStatus getTrackerEntitlementStatus();

        String getTransactionId();

        /**
         * The transaction id encoded as UTF-8 bytes.
         */
        ByteString getTransactionIdBytes();
    }

    /**
     * tracker_entitlement_status (field 1, enum) and transaction_id (field 2, string), the
     * subscription transaction the change belongs to. Default values are neither serialised nor
     * treated as set when merging.
     */
    public static final class ChangeEntitlementStatus extends GeneratedMessageLite<ChangeEntitlementStatus, ChangeEntitlementStatus.Builder> implements ChangeEntitlementStatusOrBuilder {

        /**
         * Whether the user's tracker subscription is in force. A number this client does not know
         * reads as UNRECOGNIZED.
         */
        public enum TrackerEntitlementStatus implements Internal.EnumLite {
            /**
             * ENTITLED is number 0, the field default, so a message carrying it writes no status
             * field at all.
             */
            ENTITLED(0),
            DISENTITLED(1),
            /**
             * forNumber never returns this constant; only the message getters map unknown numbers
             * to it.
             */
            UNRECOGNIZED(-1);

            public static final int ENTITLED_VALUE = 0;
            public static final int DISENTITLED_VALUE = 1;
            /**
             * Lookup handed to the runtime; it delegates to forNumber, so an unknown number gives
             * null here.
             */
            private static final Internal.EnumLiteMap<TrackerEntitlementStatus> internalValueMap = new Internal.EnumLiteMap<TrackerEntitlementStatus>() {
                public TrackerEntitlementStatus findValueByNumber(int number) {
                    return TrackerEntitlementStatus.forNumber(number);
                }
            };
            private final int value;

            private TrackerEntitlementStatus(int value) {
                this.value = value;
            }

            /**
             * UNRECOGNIZED reports -1, the number it was declared with.
             */
            public final int getNumber() {
                return this.value;
            }

            /**
             * Returns null for a number that has no constant.
             */
            public static TrackerEntitlementStatus forNumber(int value) {
                switch (value) {
                    case 0:
                        return ENTITLED;
                    case 1:
                        return DISENTITLED;
                    default:
                        return null;
                }
            }

            /**
             * Same result as forNumber, kept under the older name.
             */
            @Deprecated
            public static TrackerEntitlementStatus valueOf(int value) {
                return forNumber(value);
            }

            public static Internal.EnumLiteMap<TrackerEntitlementStatus> internalGetValueMap() {
                return internalValueMap;
            }
        }

        /**
         * Field numbers combine with the wire type into the tags read in MERGE_FROM_STREAM: (1 <<
         * 3) | 0 gives 8 for the varint enum, (2 << 3) | 2 gives 18 for the length-delimited
         * string.
         */
        public static final int TRACKER_ENTITLEMENT_STATUS_FIELD_NUMBER = 1;
        public static final int TRANSACTION_ID_FIELD_NUMBER = 2;
        /**
         * Shared empty, immutable message created in the static block; every parse and newBuilder
         * call starts from it.
         */
        private static final ChangeEntitlementStatus DEFAULT_INSTANCE;
        /**
         * Volatile so the double-checked lazy creation under GET_PARSER publishes a fully built
         * parser to other threads.
         */
        private static volatile Parser<ChangeEntitlementStatus> PARSER;
        /**
         * Held as a raw int so a number unknown to this client survives parsing and is written
         * back unchanged.
         */
        private int trackerEntitlementStatus_;
        private String transactionId_;

        /**
         * The string starts as "" rather than null, and the setters reject null.
         */
        private ChangeEntitlementStatus() {
            this.transactionId_ = "";
        }

        private void clearTrackerEntitlementStatus() {
            // Zero is ENTITLED, the default.
            this.trackerEntitlementStatus_ = 0;
        }

        private void clearTransactionId() {
            // The default instance holds "", so this clears to the empty string, never null.
            this.transactionId_ = getDefaultInstance().getTransactionId();
        }

        public static ChangeEntitlementStatus getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            // Builder begins from the empty default, with status ENTITLED and an empty transaction
            // id.
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ChangeEntitlementStatus other) {
            // Merges other onto the empty default; because default values are not treated as set,
            // only other's non-default fields are copied.
            return (Builder) ((Builder) DEFAULT_INSTANCE.toBuilder()).mergeFrom(other);
        }

        public static ChangeEntitlementStatus parseDelimitedFrom(InputStream input) throws IOException {
            // Delimited form reads a varint length prefix first, then that many bytes, so several
            // messages can follow one another in a single stream.
            return (ChangeEntitlementStatus) parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ChangeEntitlementStatus parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ChangeEntitlementStatus) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ChangeEntitlementStatus parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (ChangeEntitlementStatus) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ChangeEntitlementStatus parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ChangeEntitlementStatus) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ChangeEntitlementStatus parseFrom(CodedInputStream input) throws IOException {
            return (ChangeEntitlementStatus) parseFrom(DEFAULT_INSTANCE, input);
        }

        public static ChangeEntitlementStatus parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ChangeEntitlementStatus) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ChangeEntitlementStatus parseFrom(InputStream input) throws IOException {
            return (ChangeEntitlementStatus) parseFrom(DEFAULT_INSTANCE, input);
        }

        public static ChangeEntitlementStatus parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ChangeEntitlementStatus) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ChangeEntitlementStatus parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (ChangeEntitlementStatus) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ChangeEntitlementStatus parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ChangeEntitlementStatus) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser<ChangeEntitlementStatus> parser() {
            // Returns the single lazily created PARSER shared by all callers.
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Stores the constant's number; null throws NullPointerException and leaves the field as
         * it was.
         */
        private void setTrackerEntitlementStatus(TrackerEntitlementStatus value) {
            if (value != null) {
                this.trackerEntitlementStatus_ = value.getNumber();
                return;
            }
            throw new NullPointerException();
        }

        /**
         * Stores any int unchecked: e.g. 7 reads back as 7 from getTrackerEntitlementStatusValue
         * but as UNRECOGNIZED from getTrackerEntitlementStatus.
         */
        private void setTrackerEntitlementStatusValue(int value) {
            this.trackerEntitlementStatus_ = value;
        }

        private void setTransactionId(String value) {
            if (value != null) {
                this.transactionId_ = value;
                return;
            }
            throw new NullPointerException();
        }

        private void setTransactionIdBytes(ByteString value) {
            if (value != null) {
                // Rejects bytes that are not valid UTF-8 by throwing before the field is touched,
                // so the stored string always decodes cleanly.
                checkByteStringIsUtf8(value);
                this.transactionId_ = value.toStringUtf8();
                return;
            }
            throw new NullPointerException();
        }

        /**
         * The runtime routes its per-message operations through this single switch; what arg0 and
         * arg1 hold depends on the requested method.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ChangeEntitlementStatus();
                case NEW_BUILDER:
                    return new Builder();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    ChangeEntitlementStatus other = (ChangeEntitlementStatus) arg1;
                    // A field counts as present only when non-zero or non-empty; under a merge
                    // visitor other's value replaces this one only when other's is present. E.g.
                    // merging status 1 with id "" onto status 0 with id "abc" yields status 1, id
                    // "abc".
                    this.trackerEntitlementStatus_ = visitor.visitInt(this.trackerEntitlementStatus_ != 0, this.trackerEntitlementStatus_, other.trackerEntitlementStatus_ != 0, other.trackerEntitlementStatus_);
                    this.transactionId_ = visitor.visitString(this.transactionId_.isEmpty() ^ true, this.transactionId_, other.transactionId_.isEmpty() ^ true, other.transactionId_);
                    if (visitor == MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    // Reads tags until tag 0 marks the end of input or skipField returns false on
                    // an end-group tag; unknown fields are skipped and dropped, and a repeated
                    // field keeps its last occurrence.
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            if (tag == 0) {
                                done = true;
                            } else if (tag == 8) {
                                // readEnum keeps the raw number, including numbers with no
                                // constant.
                                this.trackerEntitlementStatus_ = input.readEnum();
                            } else if (tag == 18) {
                                // Invalid UTF-8 makes this throw InvalidProtocolBufferException,
                                // handled just below.
                                this.transactionId_ = input.readStringRequireUtf8();
                            } else if (!input.skipField(tag)) {
                                done = true;
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Wrapped in a RuntimeException with the partly read message attached,
                            // the InvalidProtocolBufferException kept as its cause.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e2) {
                            // A plain IOException is turned into an InvalidProtocolBufferException
                            // with the same message so both failures reach the caller in the same
                            // form.
                            throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked locking: the lock is taken only while PARSER is still null,
                    // so concurrent first calls create exactly one parser.
                    if (PARSER == null) {
                        synchronized (ChangeEntitlementStatus.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public int getSerializedSize() {
            int size = 0;
            // The size is cached in memoizedSerializedSize, where -1 means not yet computed. E.g.
            // status DISENTITLED with id "t1": enum is 1 tag byte + 1 value byte = 2, string is 1
            // tag + 1 length + 2 bytes = 4, total 6.
            int size2 = this.memoizedSerializedSize;
            if (size2 != -1) {
                return size2;
            }
            // A status of 0 is omitted, matching writeTo.
            if (this.trackerEntitlementStatus_ != TrackerEntitlementStatus.ENTITLED.getNumber()) {
                size = 0 + CodedOutputStream.computeEnumSize(1, this.trackerEntitlementStatus_);
            }
            if (!this.transactionId_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(2, getTransactionId());
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public TrackerEntitlementStatus getTrackerEntitlementStatus() {
            // Unknown numbers become UNRECOGNIZED rather than null, so callers never get null
            // here.
            TrackerEntitlementStatus result = TrackerEntitlementStatus.forNumber(this.trackerEntitlementStatus_);
            return result == null ? TrackerEntitlementStatus.UNRECOGNIZED : result;
        }

        public int getTrackerEntitlementStatusValue() {
            return this.trackerEntitlementStatus_;
        }

        public String getTransactionId() {
            return this.transactionId_;
        }

        public ByteString getTransactionIdBytes() {
            // Builds a new ByteString from the string on each call.
            return ByteString.copyFromUtf8(this.transactionId_);
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            // Writes field 1 then field 2 under the same conditions as getSerializedSize, so the
            // written bytes match the computed size.
            if (this.trackerEntitlementStatus_ != TrackerEntitlementStatus.ENTITLED.getNumber()) {
                output.writeEnum(1, this.trackerEntitlementStatus_);
            }
            if (!this.transactionId_.isEmpty()) {
                output.writeString(2, getTransactionId());
            }
        }

        static {
            // Runs after the static field declarations; makeImmutable marks the shared default
            // read-only before any builder or parser uses it.
            DEFAULT_INSTANCE = new ChangeEntitlementStatus();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Mutable builder. Getters read the current working instance, and every setter or clear
         * copies it first if it has already been shared.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ChangeEntitlementStatus, Builder> implements ChangeEntitlementStatusOrBuilder {

            private Builder() {
                // Starts on the shared default; copyOnWrite copies it before the first change, so
                // DEFAULT_INSTANCE is never altered.
                super(ChangeEntitlementStatus.DEFAULT_INSTANCE);
            }

            public Builder clearTrackerEntitlementStatus() {
                // Each mutating method copies first; without this a change could reach an instance
                // already returned by build or the shared default.
                copyOnWrite();
                ((ChangeEntitlementStatus) this.instance).clearTrackerEntitlementStatus();
                return this;
            }

            public Builder clearTransactionId() {
                copyOnWrite();
                ((ChangeEntitlementStatus) this.instance).clearTransactionId();
                return this;
            }

            public TrackerEntitlementStatus getTrackerEntitlementStatus() {
                return ((ChangeEntitlementStatus) this.instance).getTrackerEntitlementStatus();
            }

            public int getTrackerEntitlementStatusValue() {
                return ((ChangeEntitlementStatus) this.instance).getTrackerEntitlementStatusValue();
            }

            public String getTransactionId() {
                return ((ChangeEntitlementStatus) this.instance).getTransactionId();
            }

            public ByteString getTransactionIdBytes() {
                return ((ChangeEntitlementStatus) this.instance).getTransactionIdBytes();
            }

            public Builder setTrackerEntitlementStatus(TrackerEntitlementStatus value) {
                copyOnWrite();
                ((ChangeEntitlementStatus) this.instance).setTrackerEntitlementStatus(value);
                return this;
            }

            /**
             * Passes any int through unchecked, so numbers outside the enum can be set and will be
             * serialised.
             */
            public Builder setTrackerEntitlementStatusValue(int value) {
                copyOnWrite();
                ((ChangeEntitlementStatus) this.instance).setTrackerEntitlementStatusValue(value);
                return this;
            }

            public Builder setTransactionId(String value) {
                copyOnWrite();
                ((ChangeEntitlementStatus) this.instance).setTransactionId(value);
                return this;
            }

            public Builder setTransactionIdBytes(ByteString value) {
                // The copy happens before the UTF-8 check, so invalid bytes throw with the working
                // instance copied but the field unchanged.
                copyOnWrite();
                ((ChangeEntitlementStatus) this.instance).setTransactionIdBytes(value);
                return this;
            }
        }
    }
}
