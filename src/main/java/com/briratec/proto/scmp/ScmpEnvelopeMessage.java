/*
 * Defines a protocol-buffer lite envelope, ScmpEnvelope, that carries a user id, a send timestamp
 * and at most one of five nested message kinds chosen through the incomingMessage oneof. Readers
 * use the ScmpEnvelopeOrBuilder view, which both the immutable message and its Builder implement.
 * Every Builder mutator first calls copyOnWrite and then delegates to a private mutator on its
 * working message. The oneof is stored as an int case number plus one Object payload, and the case
 * number doubles as the wire field number when writing. Parsing, merging, visiting and parser
 * creation all route through dynamicMethod, which the GeneratedMessageLite base class calls with
 * an operation code, while writeTo and getSerializedSize encode the fields directly.
 */
package com.briratec.proto.scmp;

/**
 * Holder for the envelope types; the private constructor below means it is never instantiated, so
 * it only serves to nest the interface and the message class.
 */
public final class ScmpEnvelopeMessage {

    private ScmpEnvelopeMessage() {}

    /**
     * The body is empty, so the registry passed in comes back unchanged; the parseFrom overloads
     * that take a registry work with any registry, including an empty one.
     */
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {}

    /**
     * Read-only view shared by ScmpEnvelope and its Builder, so code that only reads fields can
     * accept either one without building first.
     */
    public interface ScmpEnvelopeOrBuilder
            extends com.google.protobuf.MessageLiteOrBuilder {
        /**
         * Both int getters return raw uint32 bits in a signed Java int, so wire values above
         * 2147483647 come back negative; for example 4294967295 reads as -1. A field that was
         * never set reads as 0.
         */
        int getUserId();
        int getSentTimestamp();

        /**
         * Each nested-message getter returns its member only while the oneof holds that kind and
         * otherwise returns that type's default instance, never null, so callers should test
         * getIncomingMessageCase rather than compare the result with null.
         */
        com.briratec.proto.scmp.PingMessage.Ping getPingMessage();

        com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus getChangeEntitlementStatusMessage();

        com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete getPdfDataExportCompleteMessage();

        com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable getNewDataAvailable();

        com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification getApiMessageNotification();

        /**
         * Reports which of the five members the oneof holds, or INCOMINGMESSAGE_NOT_SET when none
         * is set.
         */
        com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope.IncomingMessageCase getIncomingMessageCase();
    }

    /**
     * Once built, instances are not changed through this API: every mutator below is private and
     * reachable only through Builder, which works on its own copy. The oneof lives in the pair
     * incomingMessageCase_ and incomingMessage_ declared further down.
     */
    public static final class ScmpEnvelope extends
            com.google.protobuf.GeneratedMessageLite<
                    ScmpEnvelope, ScmpEnvelope.Builder> implements
            ScmpEnvelopeOrBuilder {
        /**
         * Private, so new instances come only from the NEW_MUTABLE_INSTANCE case, the static
         * DEFAULT_INSTANCE setup and the builders.
         */
        private ScmpEnvelope() {
        }
        /**
         * Names the state of the oneof; each constant's number is the field number of the member
         * it names and 0 means nothing is set, which lets one int serve as both the case and the
         * wire field number.
         */
        public enum IncomingMessageCase
                implements com.google.protobuf.Internal.EnumLite {
            PING_MESSAGE(101),
            CHANGE_ENTITLEMENT_STATUS_MESSAGE(102),
            PDF_DATA_EXPORT_COMPLETE_MESSAGE(103),
            NEW_DATA_AVAILABLE(104),
            API_MESSAGE_NOTIFICATION(105),
            INCOMINGMESSAGE_NOT_SET(0);
            private final int value;
            private IncomingMessageCase(int value) {
                this.value = value;
            }
            /**
             * Kept as an alias of forNumber, so an unknown number also yields null here rather
             * than an exception as Enum.valueOf(String) would give.
             */
            @Deprecated
            public static IncomingMessageCase valueOf(int value) {
                return forNumber(value);
            }

            /**
             * Maps a stored number back to a case: 101 through 105 give the members, 0 gives
             * INCOMINGMESSAGE_NOT_SET, and anything else, such as 106 or -1, gives null.
             */
            public static IncomingMessageCase forNumber(int value) {
                switch (value) {
                    case 101: return PING_MESSAGE;
                    case 102: return CHANGE_ENTITLEMENT_STATUS_MESSAGE;
                    case 103: return PDF_DATA_EXPORT_COMPLETE_MESSAGE;
                    case 104: return NEW_DATA_AVAILABLE;
                    case 105: return API_MESSAGE_NOTIFICATION;
                    case 0: return INCOMINGMESSAGE_NOT_SET;
                    default: return null;
                }
            }
            /**
             * Returns the number given to the constant, for example 104 for NEW_DATA_AVAILABLE,
             * which is also that member's field number.
             */
            @Override
            public int getNumber() {
                return this.value;
            }
        };

        /**
         * On the wire this field is preceded by tag 8, which is field number 1 shifted left three
         * bits with varint wire type 0.
         */
        public static final int USER_ID_FIELD_NUMBER = 1;
        /**
         * Zero doubles as unset: writeTo and getSerializedSize skip it, and the VISIT case treats
         * only a nonzero value as present.
         */
        private int userId_;
        /**
         * <code>uint32 user_id = 1;</code>
         */
        public int getUserId() {
            return userId_;
        }
        /**
         * <code>uint32 user_id = 1;</code>
         */
        private void setUserId(int value) {

            // Any int is accepted, including negative ones, which stand for uint32 values of
            // 2147483648 and above.
            userId_ = value;
        }
        /**
         * <code>uint32 user_id = 1;</code>
         */
        private void clearUserId() {

            // Resetting to 0 drops the field from the next serialization, exactly as if it had
            // never been set.
            userId_ = 0;
        }

        /**
         * On the wire this field carries tag 16, that is field 2 with varint wire type 0.
         */
        public static final int SENT_TIMESTAMP_FIELD_NUMBER = 2;
        /**
         * Same zero-means-unset rule as userId_.
         */
        private int sentTimestamp_;
        /**
         * <code>uint32 sent_timestamp = 2;</code>
         */
        public int getSentTimestamp() {
            return sentTimestamp_;
        }
        /**
         * <code>uint32 sent_timestamp = 2;</code>
         */
        private void setSentTimestamp(int value) {

            sentTimestamp_ = value;
        }
        /**
         * <code>uint32 sent_timestamp = 2;</code>
         */
        private void clearSentTimestamp() {

            sentTimestamp_ = 0;
        }

        /**
         * Also the oneof case number for a Ping payload; its wire tag is 810, which is 101 * 8 + 2
         * for a length-delimited field.
         */
        public static final int PING_MESSAGE_FIELD_NUMBER = 101;
        /**
         * <code>Ping ping_message = 101;</code>
         */
        public com.briratec.proto.scmp.PingMessage.Ping getPingMessage() {
            // The case test must come before the cast, because incomingMessage_ may hold another
            // member type and casting that to Ping would throw ClassCastException.
            if (incomingMessageCase_ == 101) {
                return (com.briratec.proto.scmp.PingMessage.Ping) incomingMessage_;
            }
            return com.briratec.proto.scmp.PingMessage.Ping.getDefaultInstance();
        }
        /**
         * <code>Ping ping_message = 101;</code>
         */
        private void setPingMessage(com.briratec.proto.scmp.PingMessage.Ping value) {
            // Rejecting null up front keeps the oneof from holding case 101 with a null payload,
            // which writeTo would then hand to writeMessage.
            if (value == null) {
                throw new NullPointerException();
            }
            incomingMessage_ = value;
            incomingMessageCase_ = 101;
        }
        /**
         * <code>Ping ping_message = 101;</code>
         */
        private void setPingMessage(
                com.briratec.proto.scmp.PingMessage.Ping.Builder builderForValue) {
            // The builder is built at this point, so the stored Ping is a finished message;
            // setting the case afterwards replaces any other member, for example a
            // NewDataAvailable held under case 104.
            incomingMessage_ = builderForValue.build();
            incomingMessageCase_ = 101;
        }
        /**
         * <code>Ping ping_message = 101;</code>
         */
        private void mergePingMessage(com.briratec.proto.scmp.PingMessage.Ping value) {
            // Field-by-field merging happens only when a Ping is already held and it is not the
            // shared default instance, compared by reference; otherwise value simply replaces
            // whatever the oneof held. Example: holding Ping A and merging Ping B gives a new Ping
            // with A's fields overlaid by those set in B, while merging B when the case is 104
            // drops the NewDataAvailable and stores B as is.
            if (incomingMessageCase_ == 101 &&
                    incomingMessage_ != com.briratec.proto.scmp.PingMessage.Ping.getDefaultInstance()) {
                // buildPartial skips the initialization check, and the merged result is stored as
                // a new object in place of the old reference.
                incomingMessage_ = com.briratec.proto.scmp.PingMessage.Ping.newBuilder((com.briratec.proto.scmp.PingMessage.Ping) incomingMessage_)
                        .mergeFrom(value).buildPartial();
            } else {
                incomingMessage_ = value;
            }
            incomingMessageCase_ = 101;
        }
        /**
         * <code>Ping ping_message = 101;</code>
         */
        private void clearPingMessage() {
            // Acts only when Ping is the active member; calling it while the case is 102 leaves
            // that payload in place. Nulling the payload together with resetting the case keeps
            // the two fields consistent.
            if (incomingMessageCase_ == 101) {
                incomingMessageCase_ = 0;
                incomingMessage_ = null;
            }
        }

        /**
         * Case number and field number of the entitlement-status member; its wire tag is 818,
         * which is 102 * 8 + 2.
         */
        public static final int CHANGE_ENTITLEMENT_STATUS_MESSAGE_FIELD_NUMBER = 102;
        /**
         * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
         */
        public com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus getChangeEntitlementStatusMessage() {
            // Same guarded cast as getPingMessage: any other case returns the default instance of
            // this type instead of casting.
            if (incomingMessageCase_ == 102) {
                return (com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus) incomingMessage_;
            }
            return com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus.getDefaultInstance();
        }
        /**
         * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
         */
        private void setChangeEntitlementStatusMessage(com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus value) {
            // The null check keeps the rule that case 102 always comes with a non-null payload.
            if (value == null) {
                throw new NullPointerException();
            }
            incomingMessage_ = value;
            incomingMessageCase_ = 102;
        }
        /**
         * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
         */
        private void setChangeEntitlementStatusMessage(
                com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus.Builder builderForValue) {
            // Setting this member replaces whichever member was set before, since all members
            // share incomingMessage_.
            incomingMessage_ = builderForValue.build();
            incomingMessageCase_ = 102;
        }
        /**
         * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
         */
        private void mergeChangeEntitlementStatusMessage(com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus value) {
            // Same merge rule as mergePingMessage, applied to case 102: fields are combined only
            // with a held non-default value of this type.
            if (incomingMessageCase_ == 102 &&
                    incomingMessage_ != com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus.getDefaultInstance()) {
                incomingMessage_ = com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus.newBuilder((com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus) incomingMessage_)
                        .mergeFrom(value).buildPartial();
            } else {
                incomingMessage_ = value;
            }
            incomingMessageCase_ = 102;
        }
        /**
         * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
         */
        private void clearChangeEntitlementStatusMessage() {
            // Leaves other members alone; only an active case 102 is reset to 0.
            if (incomingMessageCase_ == 102) {
                incomingMessageCase_ = 0;
                incomingMessage_ = null;
            }
        }

        /**
         * Wire tag 826, which is 103 * 8 + 2 for a length-delimited member.
         */
        public static final int PDF_DATA_EXPORT_COMPLETE_MESSAGE_FIELD_NUMBER = 103;
        /**
         * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
         */
        public com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete getPdfDataExportCompleteMessage() {
            // Returns the held payload only for case 103; otherwise the shared default instance of
            // this type.
            if (incomingMessageCase_ == 103) {
                return (com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete) incomingMessage_;
            }
            return com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete.getDefaultInstance();
        }
        /**
         * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
         */
        private void setPdfDataExportCompleteMessage(com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete value) {
            // Null is rejected before either field changes, so a failed call leaves the oneof as
            // it was.
            if (value == null) {
                throw new NullPointerException();
            }
            incomingMessage_ = value;
            incomingMessageCase_ = 103;
        }
        /**
         * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
         */
        private void setPdfDataExportCompleteMessage(
                com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete.Builder builderForValue) {
            incomingMessage_ = builderForValue.build();
            incomingMessageCase_ = 103;
        }
        /**
         * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
         */
        private void mergePdfDataExportCompleteMessage(com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete value) {
            // A held default instance counts as empty, so merging into it just stores value
            // instead of building a merged copy.
            if (incomingMessageCase_ == 103 &&
                    incomingMessage_ != com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete.getDefaultInstance()) {
                incomingMessage_ = com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete.newBuilder((com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete) incomingMessage_)
                        .mergeFrom(value).buildPartial();
            } else {
                incomingMessage_ = value;
            }
            incomingMessageCase_ = 103;
        }
        /**
         * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
         */
        private void clearPdfDataExportCompleteMessage() {
            // No effect unless case 103 is active.
            if (incomingMessageCase_ == 103) {
                incomingMessageCase_ = 0;
                incomingMessage_ = null;
            }
        }

        /**
         * Wire tag 834, which is 104 * 8 + 2.
         */
        public static final int NEW_DATA_AVAILABLE_FIELD_NUMBER = 104;
        /**
         * <code>NewDataAvailable new_data_available = 104;</code>
         */
        public com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable getNewDataAvailable() {
            // Returns the payload only for case 104; any other case, including 0, gives the
            // default instance.
            if (incomingMessageCase_ == 104) {
                return (com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable) incomingMessage_;
            }
            return com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable.getDefaultInstance();
        }
        /**
         * <code>NewDataAvailable new_data_available = 104;</code>
         */
        private void setNewDataAvailable(com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable value) {
            // The null check runs before incomingMessage_ is touched, so the previous member
            // survives a rejected call.
            if (value == null) {
                throw new NullPointerException();
            }
            incomingMessage_ = value;
            incomingMessageCase_ = 104;
        }
        /**
         * <code>NewDataAvailable new_data_available = 104;</code>
         */
        private void setNewDataAvailable(
                com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable.Builder builderForValue) {
            incomingMessage_ = builderForValue.build();
            incomingMessageCase_ = 104;
        }
        /**
         * <code>NewDataAvailable new_data_available = 104;</code>
         */
        private void mergeNewDataAvailable(com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable value) {
            // Same merge rule as the other members: combined with a held non-default value of case
            // 104, replaced otherwise.
            if (incomingMessageCase_ == 104 &&
                    incomingMessage_ != com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable.getDefaultInstance()) {
                incomingMessage_ = com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable.newBuilder((com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable) incomingMessage_)
                        .mergeFrom(value).buildPartial();
            } else {
                incomingMessage_ = value;
            }
            incomingMessageCase_ = 104;
        }
        /**
         * <code>NewDataAvailable new_data_available = 104;</code>
         */
        private void clearNewDataAvailable() {
            // No effect unless case 104 is active.
            if (incomingMessageCase_ == 104) {
                incomingMessageCase_ = 0;
                incomingMessage_ = null;
            }
        }

        /**
         * Highest member number; its wire tag is 842, which is 105 * 8 + 2. A new member needs
         * matching entries in IncomingMessageCase, the accessors, VISIT and MERGE_FROM_STREAM,
         * while writeTo and getSerializedSize already write by case number.
         */
        public static final int API_MESSAGE_NOTIFICATION_FIELD_NUMBER = 105;
        /**
         * <code>ApiMessageNotification api_message_notification = 105;</code>
         */
        public com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification getApiMessageNotification() {
            // Returns the payload only for case 105; otherwise the default instance of this type.
            if (incomingMessageCase_ == 105) {
                return (com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification) incomingMessage_;
            }
            return com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.getDefaultInstance();
        }
        /**
         * <code>ApiMessageNotification api_message_notification = 105;</code>
         */
        private void setApiMessageNotification(com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification value) {
            if (value == null) {
                throw new NullPointerException();
            }
            incomingMessage_ = value;
            incomingMessageCase_ = 105;
        }
        /**
         * <code>ApiMessageNotification api_message_notification = 105;</code>
         */
        private void setApiMessageNotification(
                com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.Builder builderForValue) {
            incomingMessage_ = builderForValue.build();
            incomingMessageCase_ = 105;
        }
        /**
         * <code>ApiMessageNotification api_message_notification = 105;</code>
         */
        private void mergeApiMessageNotification(com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification value) {
            // Same merge rule as the other members, applied to case 105.
            if (incomingMessageCase_ == 105 &&
                    incomingMessage_ != com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.getDefaultInstance()) {
                incomingMessage_ = com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.newBuilder((com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification) incomingMessage_)
                        .mergeFrom(value).buildPartial();
            } else {
                incomingMessage_ = value;
            }
            incomingMessageCase_ = 105;
        }
        /**
         * <code>ApiMessageNotification api_message_notification = 105;</code>
         */
        private void clearApiMessageNotification() {
            // No effect unless case 105 is active.
            if (incomingMessageCase_ == 105) {
                incomingMessageCase_ = 0;
                incomingMessage_ = null;
            }
        }

        /**
         * Oneof discriminator: 0 when nothing is set, otherwise 101 to 105; each path that changes
         * it also sets incomingMessage_, so the getters can cast once the case matches.
         */
        private int incomingMessageCase_ = 0;
        /**
         * Holds the one active member as Object, or null when the case is 0; its runtime type
         * matches the case number.
         */
        private java.lang.Object incomingMessage_;
        public IncomingMessageCase
        getIncomingMessageCase() {
            // forNumber does not return null here, because this field only ever receives 0, 101 to
            // 105, or another envelope's value in the VISIT case.
            return IncomingMessageCase.forNumber(
                    incomingMessageCase_);
        }

        /**
         * Resets both halves of the oneof together, whatever member was set.
         */
        private void clearIncomingMessage() {
            incomingMessageCase_ = 0;
            incomingMessage_ = null;
        }

        /**
         * Each parseFrom overload hands DEFAULT_INSTANCE to the base class, which fills a new
         * instance through the MERGE_FROM_STREAM case; malformed bytes surface as
         * InvalidProtocolBufferException.
         */
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        /**
         * An empty array is valid input and yields an envelope with both ints 0 and case
         * INCOMINGMESSAGE_NOT_SET.
         */
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        /**
         * Reads until the stream ends, so the stream must hold exactly one envelope; use
         * parseDelimitedFrom when several follow one another.
         */
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        /**
         * Expects a varint length before the message bytes and reads only that many bytes, so
         * several envelopes can share one stream.
         */
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        /**
         * Reads from the coded stream's current position until a 0 tag or an end-group tag, as
         * handled in MERGE_FROM_STREAM.
         */
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Starts from the shared default instance; the builder gets its own working copy, so its
         * edits never reach DEFAULT_INSTANCE.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope prototype) {
            // Merging the prototype into a fresh default copy carries over every set field, since
            // the default holds nothing to combine with; the cast is needed because mergeFrom is
            // declared on the base builder type.
            return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * Mutable companion of ScmpEnvelope: it keeps a working message in the inherited instance
         * field, reads straight from it, and changes it only through the message's private
         * mutators.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope, Builder> implements
                com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelopeOrBuilder {
            // Construct using com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope.newBuilder()
            private Builder() {
                // The default instance is the prototype the base builder copies from; it is never
                // itself modified.
                super(DEFAULT_INSTANCE);
            }

            /**
             * <code>uint32 user_id = 1;</code>
             */
            @Override
            public int getUserId() {
                // Reads skip copyOnWrite because they leave the working message unchanged.
                return instance.getUserId();
            }
            /**
             * <code>uint32 user_id = 1;</code>
             */
            public Builder setUserId(int value) {
                // copyOnWrite must run first: after build() the working message may be shared with
                // the built result, and this call gives the builder a private copy so the earlier
                // result keeps its values.
                copyOnWrite();
                instance.setUserId(value);
                // Returning this lets calls chain, as in setUserId(7).setSentTimestamp(9).
                return this;
            }
            /**
             * <code>uint32 user_id = 1;</code>
             */
            public Builder clearUserId() {
                // Clearing stores 0, which for a uint32 is the same as never set.
                copyOnWrite();
                instance.clearUserId();
                return this;
            }

            /**
             * <code>uint32 sent_timestamp = 2;</code>
             */
            @Override
            public int getSentTimestamp() {
                return instance.getSentTimestamp();
            }
            /**
             * <code>uint32 sent_timestamp = 2;</code>
             */
            public Builder setSentTimestamp(int value) {
                // Same copy-then-write order as setUserId.
                copyOnWrite();
                instance.setSentTimestamp(value);
                return this;
            }
            /**
             * <code>uint32 sent_timestamp = 2;</code>
             */
            public Builder clearSentTimestamp() {
                copyOnWrite();
                instance.clearSentTimestamp();
                return this;
            }

            /**
             * <code>Ping ping_message = 101;</code>
             */
            @Override
            public com.briratec.proto.scmp.PingMessage.Ping getPingMessage() {
                // Returns the working message's Ping, or the Ping default instance when another
                // member or none is set.
                return instance.getPingMessage();
            }
            /**
             * <code>Ping ping_message = 101;</code>
             */
            public Builder setPingMessage(com.briratec.proto.scmp.PingMessage.Ping value) {
                // Replaces any member currently in the oneof, not only a prior Ping; a null value
                // throws NullPointerException from the message's setter after copyOnWrite has
                // already run.
                copyOnWrite();
                instance.setPingMessage(value);
                return this;
            }
            /**
             * <code>Ping ping_message = 101;</code>
             */
            public Builder setPingMessage(
                    com.briratec.proto.scmp.PingMessage.Ping.Builder builderForValue) {
                // The given builder is built here, so later edits to builderForValue do not reach
                // this envelope.
                copyOnWrite();
                instance.setPingMessage(builderForValue);
                return this;
            }
            /**
             * <code>Ping ping_message = 101;</code>
             */
            public Builder mergePingMessage(com.briratec.proto.scmp.PingMessage.Ping value) {
                // Follows the message's rule: fields are combined only when a non-default Ping is
                // already held.
                copyOnWrite();
                instance.mergePingMessage(value);
                return this;
            }
            /**
             * <code>Ping ping_message = 101;</code>
             */
            public Builder clearPingMessage() {
                // Leaves the oneof as it is unless Ping is the active member, but copyOnWrite
                // still runs.
                copyOnWrite();
                instance.clearPingMessage();
                return this;
            }

            /**
             * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
             */
            @Override
            public com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus getChangeEntitlementStatusMessage() {
                return instance.getChangeEntitlementStatusMessage();
            }
            /**
             * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
             */
            public Builder setChangeEntitlementStatusMessage(com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus value) {
                // Overwrites whatever member was set, since all five share one payload slot.
                copyOnWrite();
                instance.setChangeEntitlementStatusMessage(value);
                return this;
            }
            /**
             * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
             */
            public Builder setChangeEntitlementStatusMessage(
                    com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus.Builder builderForValue) {
                copyOnWrite();
                instance.setChangeEntitlementStatusMessage(builderForValue);
                return this;
            }
            /**
             * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
             */
            public Builder mergeChangeEntitlementStatusMessage(com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus value) {
                // Merges into a held entitlement-status value, or stores value outright when
                // another member is active.
                copyOnWrite();
                instance.mergeChangeEntitlementStatusMessage(value);
                return this;
            }
            /**
             * <code>ChangeEntitlementStatus change_entitlement_status_message = 102;</code>
             */
            public Builder clearChangeEntitlementStatusMessage() {
                // Only clears when case 102 is active.
                copyOnWrite();
                instance.clearChangeEntitlementStatusMessage();
                return this;
            }

            /**
             * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
             */
            @Override
            public com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete getPdfDataExportCompleteMessage() {
                return instance.getPdfDataExportCompleteMessage();
            }
            /**
             * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
             */
            public Builder setPdfDataExportCompleteMessage(com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete value) {
                // Replaces any other member; a null value throws NullPointerException.
                copyOnWrite();
                instance.setPdfDataExportCompleteMessage(value);
                return this;
            }
            /**
             * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
             */
            public Builder setPdfDataExportCompleteMessage(
                    com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete.Builder builderForValue) {
                copyOnWrite();
                instance.setPdfDataExportCompleteMessage(builderForValue);
                return this;
            }
            /**
             * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
             */
            public Builder mergePdfDataExportCompleteMessage(com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete value) {
                // Merges into a held value of case 103, otherwise stores value outright.
                copyOnWrite();
                instance.mergePdfDataExportCompleteMessage(value);
                return this;
            }
            /**
             * <code>PdfDataExportComplete pdf_data_export_complete_message = 103;</code>
             */
            public Builder clearPdfDataExportCompleteMessage() {
                copyOnWrite();
                instance.clearPdfDataExportCompleteMessage();
                return this;
            }

            /**
             * <code>NewDataAvailable new_data_available = 104;</code>
             */
            @Override
            public com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable getNewDataAvailable() {
                return instance.getNewDataAvailable();
            }
            /**
             * <code>NewDataAvailable new_data_available = 104;</code>
             */
            public Builder setNewDataAvailable(com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable value) {
                // Replaces any other member; a null value throws NullPointerException.
                copyOnWrite();
                instance.setNewDataAvailable(value);
                return this;
            }
            /**
             * <code>NewDataAvailable new_data_available = 104;</code>
             */
            public Builder setNewDataAvailable(
                    com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable.Builder builderForValue) {
                copyOnWrite();
                instance.setNewDataAvailable(builderForValue);
                return this;
            }
            /**
             * <code>NewDataAvailable new_data_available = 104;</code>
             */
            public Builder mergeNewDataAvailable(com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable value) {
                // Merges into a held value of case 104, otherwise stores value outright.
                copyOnWrite();
                instance.mergeNewDataAvailable(value);
                return this;
            }
            /**
             * <code>NewDataAvailable new_data_available = 104;</code>
             */
            public Builder clearNewDataAvailable() {
                copyOnWrite();
                instance.clearNewDataAvailable();
                return this;
            }

            /**
             * <code>ApiMessageNotification api_message_notification = 105;</code>
             */
            @Override
            public com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification getApiMessageNotification() {
                return instance.getApiMessageNotification();
            }
            /**
             * <code>ApiMessageNotification api_message_notification = 105;</code>
             */
            public Builder setApiMessageNotification(com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification value) {
                // Replaces any other member; a null value throws NullPointerException.
                copyOnWrite();
                instance.setApiMessageNotification(value);
                return this;
            }
            /**
             * <code>ApiMessageNotification api_message_notification = 105;</code>
             */
            public Builder setApiMessageNotification(
                    com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.Builder builderForValue) {
                copyOnWrite();
                instance.setApiMessageNotification(builderForValue);
                return this;
            }
            /**
             * <code>ApiMessageNotification api_message_notification = 105;</code>
             */
            public Builder mergeApiMessageNotification(com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification value) {
                // Merges into a held value of case 105, otherwise stores value outright.
                copyOnWrite();
                instance.mergeApiMessageNotification(value);
                return this;
            }
            /**
             * <code>ApiMessageNotification api_message_notification = 105;</code>
             */
            public Builder clearApiMessageNotification() {
                copyOnWrite();
                instance.clearApiMessageNotification();
                return this;
            }

            /**
             * Reads the working message, so the result reflects every set and clear call made so
             * far on this builder.
             */
            @Override
            public IncomingMessageCase
            getIncomingMessageCase() {
                return instance.getIncomingMessageCase();
            }

            /**
             * Drops whichever member is set, unlike the per-member clear methods, which act only
             * on their own case.
             */
            public Builder clearIncomingMessage() {
                copyOnWrite();
                instance.clearIncomingMessage();
                return this;
            }
        }
        /**
         * Single entry point through which the base class asks for type-specific behaviour; each
         * case answers one MethodToInvoke, and a code not handled drops out of the switch to the
         * exception at the end. The suppressed fallthrough warning covers MERGE_FROM_STREAM, which
         * ends without a return.
         */
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                // A fresh, fully unset instance, used as the target for parsing and as a builder's
                // working copy.
                case NEW_MUTABLE_INSTANCE: {
                    return new com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                // Returns the same non-null object whatever the field values are, so every
                // envelope is treated as initialized.
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                // Nothing needs freezing: the fields are two ints and one reference to a nested
                // message, with no mutable collections to lock.
                case MAKE_IMMUTABLE: {
                    return null;
                }
                // Applies a visitor to this message and other field by field; the nonzero tests
                // pass presence, since a uint32 of 0 counts as unset. Under the merge visitor a
                // set value in other wins and a zero leaves this side alone, so this userId 5
                // merged with other 0 stays 5.
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope other = (com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope) arg1;
                    userId_ = visitor.visitInt(userId_ != 0, userId_,
                            other.userId_ != 0, other.userId_);
                    sentTimestamp_ = visitor.visitInt(sentTimestamp_ != 0, sentTimestamp_,
                            other.sentTimestamp_ != 0, other.sentTimestamp_);
                    // Switches on other's case, passing whether this side holds the same member.
                    // Under the merge visitor a matching member is merged and otherwise other's
                    // payload is taken; for example this holding a Ping and other holding
                    // NewDataAvailable gives false for case 104.
                    switch (other.getIncomingMessageCase()) {
                        case PING_MESSAGE: {
                            incomingMessage_ = visitor.visitOneofMessage(
                                    incomingMessageCase_ == 101,
                                    incomingMessage_, other.incomingMessage_);
                            break;
                        }
                        case CHANGE_ENTITLEMENT_STATUS_MESSAGE: {
                            incomingMessage_ = visitor.visitOneofMessage(
                                    incomingMessageCase_ == 102,
                                    incomingMessage_, other.incomingMessage_);
                            break;
                        }
                        case PDF_DATA_EXPORT_COMPLETE_MESSAGE: {
                            incomingMessage_ = visitor.visitOneofMessage(
                                    incomingMessageCase_ == 103,
                                    incomingMessage_, other.incomingMessage_);
                            break;
                        }
                        case NEW_DATA_AVAILABLE: {
                            incomingMessage_ = visitor.visitOneofMessage(
                                    incomingMessageCase_ == 104,
                                    incomingMessage_, other.incomingMessage_);
                            break;
                        }
                        case API_MESSAGE_NOTIFICATION: {
                            incomingMessage_ = visitor.visitOneofMessage(
                                    incomingMessageCase_ == 105,
                                    incomingMessage_, other.incomingMessage_);
                            break;
                        }
                        // Other has no member; the visitor is told only whether this side has one,
                        // and for a merge this side keeps it.
                        case INCOMINGMESSAGE_NOT_SET: {
                            visitor.visitOneofNotSet(incomingMessageCase_ != 0);
                            break;
                        }
                    }
                    // The visitor only returns a payload, so the case number is copied here, and
                    // only for merging; other visitors must not change the case. A zero case in
                    // other is not copied, so merging an empty oneof keeps this side's member.
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE &&
                            other.incomingMessageCase_ != 0) {
                        this.incomingMessageCase_= other.incomingMessageCase_;
                    }
                    return this;
                }
                // Reads tag-value pairs until a 0 tag at end of input or an end-group tag, storing
                // each known field and skipping the rest; this case has no return, so after the
                // loop control falls into GET_DEFAULT_INSTANCE.
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry =
                            (com.google.protobuf.ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            // A tag is field number * 8 + wire type: 8 and 16 are fields 1 and 2
                            // as varints, and 810 to 842 are fields 101 to 105 as length-delimited
                            // messages. A known field sent with another wire type, such as field 1
                            // as tag 10, matches no case and goes to skipField.
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8: {

                                    // A later occurrence of a scalar field overwrites the earlier
                                    // one.
                                    userId_ = input.readUInt32();
                                    break;
                                }
                                case 16: {

                                    sentTimestamp_ = input.readUInt32();
                                    break;
                                }
                                case 810: {
                                    // When Ping is already the member, the earlier Ping becomes a
                                    // builder and the newly read one is merged into it, so
                                    // repeated field 101 entries combine rather than replace; a
                                    // different earlier member is simply replaced. For example
                                    // tags 810 then 834 end with case 104.
                                    com.briratec.proto.scmp.PingMessage.Ping.Builder subBuilder = null;
                                    if (incomingMessageCase_ == 101) {
                                        subBuilder = ((com.briratec.proto.scmp.PingMessage.Ping) incomingMessage_).toBuilder();
                                    }
                                    incomingMessage_ =
                                            input.readMessage(com.briratec.proto.scmp.PingMessage.Ping.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom((com.briratec.proto.scmp.PingMessage.Ping) incomingMessage_);
                                        incomingMessage_ = subBuilder.buildPartial();
                                    }
                                    // The case is set only after a successful read, so if
                                    // readMessage throws, incomingMessage_ and the case still
                                    // describe the earlier state.
                                    incomingMessageCase_ = 101;
                                    break;
                                }
                                case 818: {
                                    com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus.Builder subBuilder = null;
                                    if (incomingMessageCase_ == 102) {
                                        subBuilder = ((com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus) incomingMessage_).toBuilder();
                                    }
                                    incomingMessage_ =
                                            input.readMessage(com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom((com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus) incomingMessage_);
                                        incomingMessage_ = subBuilder.buildPartial();
                                    }
                                    // Same order as for Ping: read, merge with an earlier value of
                                    // this member, then set the case.
                                    incomingMessageCase_ = 102;
                                    break;
                                }
                                case 826: {
                                    com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete.Builder subBuilder = null;
                                    if (incomingMessageCase_ == 103) {
                                        subBuilder = ((com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete) incomingMessage_).toBuilder();
                                    }
                                    incomingMessage_ =
                                            input.readMessage(com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom((com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete) incomingMessage_);
                                        incomingMessage_ = subBuilder.buildPartial();
                                    }
                                    // Set only after the read and any merge have finished.
                                    incomingMessageCase_ = 103;
                                    break;
                                }
                                case 834: {
                                    com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable.Builder subBuilder = null;
                                    if (incomingMessageCase_ == 104) {
                                        subBuilder = ((com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable) incomingMessage_).toBuilder();
                                    }
                                    incomingMessage_ =
                                            input.readMessage(com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom((com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable) incomingMessage_);
                                        incomingMessage_ = subBuilder.buildPartial();
                                    }
                                    // Set only after the read and any merge have finished.
                                    incomingMessageCase_ = 104;
                                    break;
                                }
                                case 842: {
                                    com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.Builder subBuilder = null;
                                    if (incomingMessageCase_ == 105) {
                                        subBuilder = ((com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification) incomingMessage_).toBuilder();
                                    }
                                    incomingMessage_ =
                                            input.readMessage(com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom((com.briratec.proto.scmp.ApiMessageNotificationOuterClass.ApiMessageNotification) incomingMessage_);
                                        incomingMessage_ = subBuilder.buildPartial();
                                    }
                                    // Set only after the read and any merge have finished.
                                    incomingMessageCase_ = 105;
                                    break;
                                }
                                // Unknown fields are skipped and not kept; skipField returns false
                                // on an end-group tag, which ends this loop.
                                default: {
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // dynamicMethod cannot throw checked exceptions, so the error is wrapped
                        // in a RuntimeException; setUnfinishedMessage attaches the fields read so
                        // far, and the base class's parse methods unwrap it.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (java.io.IOException e) {
                        // Other I/O failures are turned into InvalidProtocolBufferException with
                        // the same message, so callers handle one exception type.
                        throw new RuntimeException(
                                new com.google.protobuf.InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // Also reached by falling through from MERGE_FROM_STREAM.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking: the outer test skips the lock once PARSER exists,
                    // and the inner test keeps two racing threads from both creating one; the
                    // volatile field makes the finished parser visible to other threads.
                    if (PARSER == null) {    synchronized (com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope>(
                                    DEFAULT_INSTANCE);
                        }
                    }
                    }
                    return PARSER;
                }
            }
            // Reached for any MethodToInvoke not listed above.
            throw new UnsupportedOperationException();
        }

        /**
         * Fields go out in field-number order and only when set: zero ints are left out, so an
         * envelope with both ints 0 and no member writes no bytes.
         */
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            if (userId_ != 0) {
                output.writeUInt32(1, userId_);
            }
            if (sentTimestamp_ != 0) {
                output.writeUInt32(2, sentTimestamp_);
            }
            if (incomingMessageCase_ != 0) {
                // The case number is used directly as the field number, which holds because each
                // case equals its member's field number; the cast works since every member type is
                // a message.
                output.writeMessage(incomingMessageCase_, (com.google.protobuf.MessageLite) incomingMessage_);
            }
        }

        /**
         * The result is cached in memoizedSerializedSize, where -1 means not yet computed, and the
         * cached value is returned on every later call.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (userId_ != 0) {
                // Each field counts its tag plus value bytes: userId 7 costs 1 + 1 = 2 bytes,
                // userId 300 costs 1 + 2 = 3, and a negative int costs 1 + 5 because it is written
                // as an unsigned 32-bit varint.
                size += com.google.protobuf.CodedOutputStream
                        .computeUInt32Size(1, userId_);
            }
            if (sentTimestamp_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeUInt32Size(2, sentTimestamp_);
            }
            if (incomingMessageCase_ != 0) {
                // Tags 810 to 842 take two varint bytes, so a member costs 2 plus its length
                // prefix plus its own size; a member that serializes to 0 bytes costs 3.
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(incomingMessageCase_, (com.google.protobuf.MessageLite) incomingMessage_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Shared empty envelope; the parsers, newBuilder, the Builder constructor and the
         * GET_DEFAULT_INSTANCE case all start from it.
         */
        private static final com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope();
            // Frozen before any use so that builders and parsers that start from it cannot change
            // the shared instance.
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Created lazily by the GET_PARSER case; volatile so the double-checked locking there
         * publishes it correctly.
         */
        private static volatile com.google.protobuf.Parser<com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope> PARSER;

        public static com.google.protobuf.Parser<com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope> parser() {
            // Goes through the default instance to dynamicMethod's GET_PARSER case, so every
            // caller receives the same lazily created parser.
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
