/*
 * Defines a protobuf-lite message telling the client that the server holds new entries of one data
 * type from a given timestamp on, together with the DataType enum it carries. The static parse
 * methods all hand DEFAULT_INSTANCE and the input to GeneratedMessageLite, which then drives
 * dynamicMethod to make instances, merge a stream, visit fields and build the parser. A message
 * changes only through its Builder, whose public setters copy the working instance on write and
 * then call the message's private setters. getSerializedSize and writeTo both leave out zero
 * fields, so an all-default message is zero bytes long.
 */
package com.briratec.proto.scmp;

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
 * Outer holder for the new-data push message and its data type enum. It is never instantiated
 * and has no extensions to register.
 */
public final class NewDataAvailableMessage {

    private NewDataAvailableMessage() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Which kind of data the server has new entries of. A number this client does not know reads
     * as UNRECOGNIZED.
     */
    public enum DataType implements Internal.EnumLite {
        /**
         * SLEEP is number 0, the proto3 default, so a message whose type is SLEEP writes no field
         * 1 at all and reads back as SLEEP.
         */
        SLEEP(0),
        JOURNAL(1),
        /**
         * forNumber never returns UNRECOGNIZED; getDataType puts it in place of a stored number
         * that has no constant, while getDataTypeValue still gives the raw number.
         */
        UNRECOGNIZED(-1);

        public static final int SLEEP_VALUE = 0;
        public static final int JOURNAL_VALUE = 1;
        /**
         * The runtime looks wire numbers up through this map, which delegates to forNumber, so an
         * unknown number maps to null here as well.
         */
        private static final Internal.EnumLiteMap<DataType> internalValueMap = new Internal.EnumLiteMap<DataType>() {
            public DataType findValueByNumber(int number) {
                return DataType.forNumber(number);
            }
        };
        private final int value;

        private DataType(int value) {
            this.value = value;
        }

        public final int getNumber() {
            return this.value;
        }

        /**
         * Returns null for a number that has no constant.
         */
        public static DataType forNumber(int value) {
            // For example 1 gives JOURNAL, while 2 or -1 give null; UNRECOGNIZED's own -1 is not
            // matched.
            switch (value) {
                case 0:
                    return SLEEP;
                case 1:
                    return JOURNAL;
                default:
                    return null;
            }
        }

        /**
         * An alias of forNumber; the enum's built-in valueOf(String) is a different method that
         * looks a constant up by name.
         */
        @Deprecated
        public static DataType valueOf(int value) {
            return forNumber(value);
        }

        public static Internal.EnumLiteMap<DataType> internalGetValueMap() {
            return internalValueMap;
        }
    }

    public interface NewDataAvailableOrBuilder extends MessageLiteOrBuilder {

        int getDataTypeValue();

        DataType getDataType();

        long getDataStartTimestamp();
    }

    /**
     * data_type (field 1, enum) and data_start_timestamp (field 2, int64, epoch seconds of the
     * first new entry). Zero values are neither serialised nor treated as set when merging.
     */
    public static final class NewDataAvailable extends GeneratedMessageLite<NewDataAvailable, NewDataAvailable.Builder> implements NewDataAvailableOrBuilder {

        /**
         * A tag is the field number shifted left three bits plus wire type 0 (varint): field 1
         * gives tag 8 and field 2 gives tag 16, the values MERGE_FROM_STREAM tests for.
         */
        public static final int DATA_TYPE_FIELD_NUMBER = 1;
        public static final int DATA_START_TIMESTAMP_FIELD_NUMBER = 2;
        /**
         * Immutable empty message made in the static block; every parse method, every builder and
         * the parser start from it.
         */
        private static final NewDataAvailable DEFAULT_INSTANCE;
        /**
         * Made on the first GET_PARSER request; volatile, so a parser published under the lock is
         * seen fully built by other threads.
         */
        private static volatile Parser<NewDataAvailable> PARSER;
        /**
         * Raw enum number as read from the wire, including numbers that DataType has no constant
         * for.
         */
        private int dataType_;
        private long dataStartTimestamp_;

        private NewDataAvailable() {
        }

        /**
         * Private mutators, reachable only through Builder, which copies the instance before
         * calling them.
         */
        private void clearDataStartTimestamp() {
            this.dataStartTimestamp_ = 0L;
        }

        private void clearDataType() {
            this.dataType_ = 0;
        }

        public static NewDataAvailable getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            // The builder's working instance starts as the default instance and is copied by
            // copyOnWrite before its first change.
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(NewDataAvailable other) {
            // Merging follows the VISIT rules, so only the non-zero fields of other are taken
            // over.
            return (Builder) ((Builder) DEFAULT_INSTANCE.toBuilder()).mergeFrom(other);
        }

        public static NewDataAvailable parseDelimitedFrom(InputStream input) throws IOException {
            return (NewDataAvailable) parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static NewDataAvailable parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NewDataAvailable) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static NewDataAvailable parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return (NewDataAvailable) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NewDataAvailable parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NewDataAvailable) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static NewDataAvailable parseFrom(CodedInputStream input) throws IOException {
            return (NewDataAvailable) parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NewDataAvailable parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NewDataAvailable) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static NewDataAvailable parseFrom(InputStream input) throws IOException {
            return (NewDataAvailable) parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NewDataAvailable parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NewDataAvailable) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static NewDataAvailable parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (NewDataAvailable) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NewDataAvailable parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NewDataAvailable) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser<NewDataAvailable> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setDataStartTimestamp(long value) {
            this.dataStartTimestamp_ = value;
        }

        /**
         * A null type is refused with NullPointerException, and the field keeps its old value.
         */
        private void setDataType(DataType value) {
            if (value != null) {
                this.dataType_ = value.getNumber();
                return;
            }
            throw new NullPointerException();
        }

        /**
         * Accepts any number unchecked, so a number DataType lacks is stored and later read back
         * as UNRECOGNIZED.
         */
        private void setDataTypeValue(int value) {
            this.dataType_ = value;
        }

        /**
         * GeneratedMessageLite calls this for each lifecycle step and selects the step with
         * method; arg0 and arg1 mean different things for each step.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new NewDataAvailable();
                case NEW_BUILDER:
                    return new Builder();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    NewDataAvailable other = (NewDataAvailable) arg1;
                    // A field counts as present only when it is non-zero, so a merge takes other's
                    // value only where that value is non-zero: a timestamp of 100 merged with
                    // other's 0 stays 100, while other's 250 replaces it.
                    this.dataType_ = visitor.visitInt(this.dataType_ != 0, this.dataType_, other.dataType_ != 0, other.dataType_);
                    this.dataStartTimestamp_ = visitor.visitLong(this.dataStartTimestamp_ != 0L, this.dataStartTimestamp_, other.dataStartTimestamp_ != 0L, other.dataStartTimestamp_);
                    if (visitor == MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    // Reads one tag at a time until tag 0, the end of input, or an end-group tag.
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            if (tag == 0) {
                                done = true;
                            } else if (tag == 8) {
                                // The raw number is kept, so an unknown type survives as
                                // UNRECOGNIZED with its value.
                                this.dataType_ = input.readEnum();
                            } else if (tag == 16) {
                                // Read as a plain varint int64, matching writeInt64 in writeTo.
                                this.dataStartTimestamp_ = input.readInt64();
                            } else if (!input.skipField(tag)) {
                                // skipField discards unknown fields, so they are neither kept nor
                                // written back; it returns false on an end-group tag, which ends
                                // this message.
                                done = true;
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // dynamicMethod declares no checked exceptions, so a parse error
                            // leaves it wrapped in a RuntimeException that carries the partly
                            // filled message.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e2) {
                            // Any other I/O error becomes an InvalidProtocolBufferException with
                            // the same text and is then wrapped the same way.
                            throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked locking: the unlocked test skips the lock once the parser
                    // exists, and the locked test keeps two threads from each making one.
                    if (PARSER == null) {
                        synchronized (NewDataAvailable.class) {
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

        public long getDataStartTimestamp() {
            return this.dataStartTimestamp_;
        }

        public DataType getDataType() {
            // For a stored 5, forNumber gives null and this returns UNRECOGNIZED, while
            // getDataTypeValue still returns 5.
            DataType result = DataType.forNumber(this.dataType_);
            return result == null ? DataType.UNRECOGNIZED : result;
        }

        public int getDataTypeValue() {
            return this.dataType_;
        }

        public int getSerializedSize() {
            int size = 0;
            // memoizedSerializedSize holds -1 until the first call computes the size; later calls
            // return the cached value.
            int size2 = this.memoizedSerializedSize;
            if (size2 != -1) {
                return size2;
            }
            // Field 1 is left out while it holds SLEEP's number 0. For JOURNAL with no timestamp,
            // the size is computeEnumSize(1, 1): one tag byte plus one value byte, 2 bytes in all.
            if (this.dataType_ != DataType.SLEEP.getNumber()) {
                size = 0 + CodedOutputStream.computeEnumSize(1, this.dataType_);
            }
            if (this.dataStartTimestamp_ != 0L) {
                size += CodedOutputStream.computeInt64Size(2, this.dataStartTimestamp_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            // Must skip exactly the fields that getSerializedSize skips, or a length prefix taken
            // from that size would not match the bytes written; fields go out in number order.
            if (this.dataType_ != DataType.SLEEP.getNumber()) {
                output.writeEnum(1, this.dataType_);
            }
            if (this.dataStartTimestamp_ != 0L) {
                output.writeInt64(2, this.dataStartTimestamp_);
            }
        }

        static {
            // makeImmutable marks the shared default as built, so a builder started from it copies
            // it before any change instead of altering it.
            DEFAULT_INSTANCE = new NewDataAvailable();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Mutable builder. Getters read the current working instance, and every setter or clear
         * copies it first if it has already been shared.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NewDataAvailable, Builder> implements NewDataAvailableOrBuilder {

            /**
             * Starts on the shared default instance; the superclass copies it before the first
             * change.
             */
            private Builder() {
                super(NewDataAvailable.DEFAULT_INSTANCE);
            }

            public Builder clearDataStartTimestamp() {
                // Each mutator calls copyOnWrite first, so a message already returned by build()
                // is not changed through this builder.
                copyOnWrite();
                ((NewDataAvailable) this.instance).clearDataStartTimestamp();
                return this;
            }

            public Builder clearDataType() {
                copyOnWrite();
                ((NewDataAvailable) this.instance).clearDataType();
                return this;
            }

            /**
             * Getters read the working instance directly and never copy it.
             */
            public long getDataStartTimestamp() {
                return ((NewDataAvailable) this.instance).getDataStartTimestamp();
            }

            public DataType getDataType() {
                return ((NewDataAvailable) this.instance).getDataType();
            }

            public int getDataTypeValue() {
                return ((NewDataAvailable) this.instance).getDataTypeValue();
            }

            public Builder setDataStartTimestamp(long value) {
                copyOnWrite();
                ((NewDataAvailable) this.instance).setDataStartTimestamp(value);
                return this;
            }

            public Builder setDataType(DataType value) {
                copyOnWrite();
                ((NewDataAvailable) this.instance).setDataType(value);
                return this;
            }

            public Builder setDataTypeValue(int value) {
                copyOnWrite();
                ((NewDataAvailable) this.instance).setDataTypeValue(value);
                return this;
            }
        }
    }
}
