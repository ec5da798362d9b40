/*
 * Holds an immutable protocol-buffers lite message with two UTF-8 strings and four unsigned 32-bit
 * integers, plus a Builder used to create and change copies of it. Callers build values through
 * Builder, whose setters and clearers call copyOnWrite and then the message's private mutators.
 * Parsing goes through the static parse methods, which hand DEFAULT_INSTANCE to the
 * GeneratedMessageLite helpers; those call back into dynamicMethod to create a fresh instance and
 * fill it from the stream. Serialization uses getSerializedSize and writeTo, both of which skip
 * fields still at their default of zero or the empty string. DEFAULT_INSTANCE, built and frozen in
 * the static initializer, and the lazily created PARSER are shared by every instance.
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
 * Outer holder class that only groups the message types; the private constructor prevents
 * instantiation.
 */
public final class PdfDataExportCompleteMessage {

    private PdfDataExportCompleteMessage() {
    }

    /**
     * No extensions are declared here, so registration adds nothing; the method exists so callers
     * can treat every message holder alike.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Read-only view shared by the message and its Builder, so code can read fields without
     * knowing which one it has.
     */
    public interface PdfDataExportCompleteOrBuilder extends MessageLiteOrBuilder {

        int getEndRange();

        String getExportId();

        ByteString getExportIdBytes();

        int getFileSize();

        String getMd5Checksum();

        ByteString getMd5ChecksumBytes();

        int getStartRange();

        int getTimestamp();
    }

    /**
     * Fields at their defaults (0 or "") are neither written nor counted in the size, so a message
     * with every field at its default serializes to zero bytes.
     */
    public static final class PdfDataExportComplete extends GeneratedMessageLite<PdfDataExportComplete, PdfDataExportComplete.Builder> implements PdfDataExportCompleteOrBuilder {

        /**
         * Each wire tag is the field number shifted left by three, ORed with the wire type; for
         * example 6 << 3 | 0 = 48, which is the tag the stream parser matches for this field.
         */
        public static final int END_RANGE_FIELD_NUMBER = 6;
        public static final int EXPORT_ID_FIELD_NUMBER = 1;
        public static final int FILE_SIZE_FIELD_NUMBER = 2;
        public static final int MD5_CHECKSUM_FIELD_NUMBER = 3;
        public static final int START_RANGE_FIELD_NUMBER = 5;
        public static final int TIMESTAMP_FIELD_NUMBER = 4;
        /**
         * Shared frozen prototype that the parse methods, newBuilder and Builder start from; it
         * must never be mutated.
         */
        private static final PdfDataExportComplete DEFAULT_INSTANCE;
        /**
         * Declared volatile so the double-checked locking in GET_PARSER publishes a fully built
         * parser to other threads.
         */
        private static volatile Parser<PdfDataExportComplete> PARSER;
        private int endRange_;
        private int fileSize_;
        private String exportId_;
        private String md5Checksum_;
        private int startRange_;
        private int timestamp_;

        /**
         * Strings start as "" rather than null, so the isEmpty checks in VISIT, getSerializedSize
         * and writeTo never see null.
         */
        private PdfDataExportComplete() {
            this.exportId_ = "";
            this.md5Checksum_ = "";
        }

        /**
         * The private mutators are reached only through Builder, which calls copyOnWrite first so
         * that an instance that may already be shared is copied before it changes.
         */
        private void clearEndRange() {
            this.endRange_ = 0;
        }

        /**
         * Resets to the default instance's value, which the constructor set to "".
         */
        private void clearExportId() {
            this.exportId_ = getDefaultInstance().getExportId();
        }

        private void clearFileSize() {
            this.fileSize_ = 0;
        }

        private void clearMd5Checksum() {
            this.md5Checksum_ = getDefaultInstance().getMd5Checksum();
        }

        private void clearStartRange() {
            this.startRange_ = 0;
        }

        private void clearTimestamp() {
            this.timestamp_ = 0;
        }

        public static PdfDataExportComplete getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            // Starts a builder whose fields all hold the defaults.
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PdfDataExportComplete other) {
            // Merging copies only the fields that are set in other, meaning non-zero or non-empty;
            // the builder starts from defaults, so the result matches other's field values.
            return (Builder) ((Builder) DEFAULT_INSTANCE.toBuilder()).mergeFrom(other);
        }

        /**
         * Delimited input carries a varint length before the message bytes, which lets several
         * messages follow each other on one stream.
         */
        public static PdfDataExportComplete parseDelimitedFrom(InputStream input) throws IOException {
            return (PdfDataExportComplete) parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PdfDataExportComplete parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (PdfDataExportComplete) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PdfDataExportComplete parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (PdfDataExportComplete) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PdfDataExportComplete parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (PdfDataExportComplete) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PdfDataExportComplete parseFrom(CodedInputStream input) throws IOException {
            return (PdfDataExportComplete) parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PdfDataExportComplete parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (PdfDataExportComplete) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PdfDataExportComplete parseFrom(InputStream input) throws IOException {
            return (PdfDataExportComplete) parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PdfDataExportComplete parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (PdfDataExportComplete) parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PdfDataExportComplete parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (PdfDataExportComplete) parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PdfDataExportComplete parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (PdfDataExportComplete) parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser<PdfDataExportComplete> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setEndRange(int value) {
            this.endRange_ = value;
        }

        /**
         * Null is rejected with NullPointerException. An empty string is accepted and has the same
         * effect as clearing, because empty strings are not serialized.
         */
        private void setExportId(String value) {
            if (value != null) {
                this.exportId_ = value;
                return;
            }
            throw new NullPointerException();
        }

        /**
         * checkByteStringIsUtf8 rejects malformed UTF-8 before conversion, so the field only ever
         * holds a string decoded from valid UTF-8.
         */
        private void setExportIdBytes(ByteString value) {
            if (value != null) {
                checkByteStringIsUtf8(value);
                this.exportId_ = value.toStringUtf8();
                return;
            }
            throw new NullPointerException();
        }

        /**
         * Any int is accepted; negative values are sent as unsigned 32-bit numbers.
         */
        private void setFileSize(int value) {
            this.fileSize_ = value;
        }

        private void setMd5Checksum(String value) {
            if (value != null) {
                this.md5Checksum_ = value;
                return;
            }
            throw new NullPointerException();
        }

        private void setMd5ChecksumBytes(ByteString value) {
            if (value != null) {
                checkByteStringIsUtf8(value);
                this.md5Checksum_ = value.toStringUtf8();
                return;
            }
            throw new NullPointerException();
        }

        private void setStartRange(int value) {
            this.startRange_ = value;
        }

        private void setTimestamp(int value) {
            this.timestamp_ = value;
        }

        /**
         * Single dispatch point that GeneratedMessageLite calls for creation, merging, parsing and
         * parser lookup; the MethodToInvoke value selects the action.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new PdfDataExportComplete();
                case NEW_BUILDER:
                    return new Builder();
                // A non-null result reports the message as initialized. No field is required, so
                // there is nothing to check.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Nothing needs freezing, because every field is a scalar or an immutable String.
                case MAKE_IMMUTABLE:
                    return null;
                // For each field the visitor receives whether this side is set, its value, whether
                // the other side is set, and the other value. Under a merge, a set value in other
                // wins: with this.fileSize_ = 5, other 0 keeps 5, while other 7 gives 7.
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    PdfDataExportComplete other = (PdfDataExportComplete) arg1;
                    this.exportId_ = visitor.visitString(this.exportId_.isEmpty() ^ true, this.exportId_, other.exportId_.isEmpty() ^ true, other.exportId_);
                    this.fileSize_ = visitor.visitInt(this.fileSize_ != 0, this.fileSize_, other.fileSize_ != 0, other.fileSize_);
                    this.md5Checksum_ = visitor.visitString(this.md5Checksum_.isEmpty() ^ true, this.md5Checksum_, other.md5Checksum_.isEmpty() ^ true, other.md5Checksum_);
                    this.timestamp_ = visitor.visitInt(this.timestamp_ != 0, this.timestamp_, other.timestamp_ != 0, other.timestamp_);
                    this.startRange_ = visitor.visitInt(this.startRange_ != 0, this.startRange_, other.startRange_ != 0, other.startRange_);
                    this.endRange_ = visitor.visitInt(this.endRange_ != 0, this.endRange_, other.endRange_ != 0, other.endRange_);
                    if (visitor == MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                // Reads tags until tag 0 marks the end of input, or until skipField returns false
                // at an end-group marker. A field seen twice keeps its last value. Unknown tags
                // are skipped and their data is dropped.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            if (tag == 0) {
                                done = true;
                            } else if (tag == 10) {
                                this.exportId_ = input.readStringRequireUtf8();
                            } else if (tag == 16) {
                                // An unsigned 32-bit value is stored in a signed int, so values
                                // above 2147483647 read as negative; for example 3000000000
                                // becomes -1294967296.
                                this.fileSize_ = input.readUInt32();
                            } else if (tag == 26) {
                                this.md5Checksum_ = input.readStringRequireUtf8();
                            } else if (tag == 32) {
                                this.timestamp_ = input.readUInt32();
                            } else if (tag == 40) {
                                this.startRange_ = input.readUInt32();
                            } else if (tag == 48) {
                                this.endRange_ = input.readUInt32();
                            } else if (!input.skipField(tag)) {
                                done = true;
                            }
                        } catch (InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e2) {
                            // Plain I/O failures are first turned into
                            // InvalidProtocolBufferException so that the wrapped cause is of a
                            // single exception type.
                            throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                // The first null check avoids locking once the parser exists. The second check,
                // made under the lock, stops two threads from each creating a parser.
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (PdfDataExportComplete.class) {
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

        public int getEndRange() {
            return this.endRange_;
        }

        public String getExportId() {
            return this.exportId_;
        }

        /**
         * Encodes to UTF-8 and builds a new ByteString on every call.
         */
        public ByteString getExportIdBytes() {
            return ByteString.copyFromUtf8(this.exportId_);
        }

        public int getFileSize() {
            return this.fileSize_;
        }

        public String getMd5Checksum() {
            return this.md5Checksum_;
        }

        public ByteString getMd5ChecksumBytes() {
            return ByteString.copyFromUtf8(this.md5Checksum_);
        }

        /**
         * memoizedSerializedSize holds -1 until the size is first computed; caching it works
         * because the message does not change afterwards. Example: exportId "ab" costs 1 tag byte,
         * 1 length byte and 2 data bytes, 4 in all; fileSize 300 costs 1 tag byte and a 2-byte
         * varint, 3 in all; the total is 7.
         */
        public int getSerializedSize() {
            int size = 0;
            int size2 = this.memoizedSerializedSize;
            if (size2 != -1) {
                return size2;
            }
            if (!this.exportId_.isEmpty()) {
                size = 0 + CodedOutputStream.computeStringSize(1, getExportId());
            }
            if (this.fileSize_ != 0) {
                size += CodedOutputStream.computeUInt32Size(2, this.fileSize_);
            }
            if (!this.md5Checksum_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(3, getMd5Checksum());
            }
            if (this.timestamp_ != 0) {
                // computeUInt32Size treats the int as unsigned, so a negative value takes the
                // 5-byte varint maximum.
                size += CodedOutputStream.computeUInt32Size(4, this.timestamp_);
            }
            if (this.startRange_ != 0) {
                size += CodedOutputStream.computeUInt32Size(5, this.startRange_);
            }
            if (this.endRange_ != 0) {
                size += CodedOutputStream.computeUInt32Size(6, this.endRange_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public int getStartRange() {
            return this.startRange_;
        }

        public int getTimestamp() {
            return this.timestamp_;
        }

        /**
         * The fields must be written under the same conditions that getSerializedSize counts them,
         * or the cached size would disagree with the bytes actually produced. Any change to a
         * condition here needs the same change there.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.exportId_.isEmpty()) {
                output.writeString(1, getExportId());
            }
            if (this.fileSize_ != 0) {
                output.writeUInt32(2, this.fileSize_);
            }
            if (!this.md5Checksum_.isEmpty()) {
                output.writeString(3, getMd5Checksum());
            }
            if (this.timestamp_ != 0) {
                output.writeUInt32(4, this.timestamp_);
            }
            if (this.startRange_ != 0) {
                output.writeUInt32(5, this.startRange_);
            }
            if (this.endRange_ != 0) {
                output.writeUInt32(6, this.endRange_);
            }
        }

        static {
            // The instance is created and frozen once, at class load; makeImmutable invokes the
            // MAKE_IMMUTABLE branch of dynamicMethod.
            DEFAULT_INSTANCE = new PdfDataExportComplete();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Mutable front for the message. Each change first calls copyOnWrite and then edits the
         * wrapped instance through the private mutators above.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<PdfDataExportComplete, Builder> implements PdfDataExportCompleteOrBuilder {

            private Builder() {
                // Starts from the shared default instance; the first mutation copies it through
                // copyOnWrite, so the default itself stays untouched.
                super(PdfDataExportComplete.DEFAULT_INSTANCE);
            }

            /**
             * Each clearer returns the builder so that calls can be chained.
             */
            public Builder clearEndRange() {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).clearEndRange();
                return this;
            }

            public Builder clearExportId() {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).clearExportId();
                return this;
            }

            public Builder clearFileSize() {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).clearFileSize();
                return this;
            }

            public Builder clearMd5Checksum() {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).clearMd5Checksum();
                return this;
            }

            public Builder clearStartRange() {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).clearStartRange();
                return this;
            }

            public Builder clearTimestamp() {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).clearTimestamp();
                return this;
            }

            /**
             * The getters read the builder's current instance directly, without copying.
             */
            public int getEndRange() {
                return ((PdfDataExportComplete) this.instance).getEndRange();
            }

            public String getExportId() {
                return ((PdfDataExportComplete) this.instance).getExportId();
            }

            public ByteString getExportIdBytes() {
                return ((PdfDataExportComplete) this.instance).getExportIdBytes();
            }

            public int getFileSize() {
                return ((PdfDataExportComplete) this.instance).getFileSize();
            }

            public String getMd5Checksum() {
                return ((PdfDataExportComplete) this.instance).getMd5Checksum();
            }

            public ByteString getMd5ChecksumBytes() {
                return ((PdfDataExportComplete) this.instance).getMd5ChecksumBytes();
            }

            public int getStartRange() {
                return ((PdfDataExportComplete) this.instance).getStartRange();
            }

            public int getTimestamp() {
                return ((PdfDataExportComplete) this.instance).getTimestamp();
            }

            /**
             * Setting 0 has the same effect as clearEndRange, because zero is the default and is
             * not serialized.
             */
            public Builder setEndRange(int value) {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).setEndRange(value);
                return this;
            }

            /**
             * Null triggers NullPointerException in the message's setter, after copyOnWrite has
             * already run.
             */
            public Builder setExportId(String value) {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).setExportId(value);
                return this;
            }

            public Builder setExportIdBytes(ByteString value) {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).setExportIdBytes(value);
                return this;
            }

            public Builder setFileSize(int value) {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).setFileSize(value);
                return this;
            }

            public Builder setMd5Checksum(String value) {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).setMd5Checksum(value);
                return this;
            }

            public Builder setMd5ChecksumBytes(ByteString value) {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).setMd5ChecksumBytes(value);
                return this;
            }

            public Builder setStartRange(int value) {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).setStartRange(value);
                return this;
            }

            public Builder setTimestamp(int value) {
                copyOnWrite();
                ((PdfDataExportComplete) this.instance).setTimestamp(value);
                return this;
            }
        }
    }
}
