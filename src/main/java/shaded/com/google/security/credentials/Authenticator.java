/*
 * Defines a protobuf message with four optional fields: a bytes field, a nested universe message
 * and two Any payloads. It also defines the builders, parsers and descriptors for that message and
 * for its empty nested message. The outer static block builds the file descriptor from serialized
 * data and fills the descriptor and accessor-table fields that every message and builder reads for
 * reflection. Parsing goes through PARSER into a private stream constructor, and building goes
 * through Builder.buildPartial into a private builder constructor. A bit in bitField0_ records
 * whether each optional field is set, and that bit, not the field's value, decides what is
 * written, sized, compared and hashed.
 */
package shaded.com.google.security.credentials;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

import com.google.protobuf.Any;
import com.google.protobuf.AnyOrBuilder;
import com.google.protobuf.AnyProto;

/**
 * Holder class for the message types and the static descriptor fields they share; when a nested
 * class reads those fields, this class's static block runs first.
 */
public final class Authenticator {

    /**
     * Message class with no setters, which is what lets the size, hash and isInitialized results
     * be cached. Each field's presence is one bit of bitField0_: universe 0x1, platform payload
     * 0x2, unsigned platform payload 0x4, unsigned mint data 0x8. The bit order therefore does not
     * follow the field numbers 3, 4, 6 and 1.
     */
    public  static final class LoggableUberMintProto extends
            GeneratedMessageV3 implements Authenticator$LoggableUberMintProtoOrBuilder {

        // Use LoggableUberMintProto.newBuilder() to construct.
        private LoggableUberMintProto(GeneratedMessageV3.Builder<?> builder) {
            // The superclass takes the unknown fields from the builder; buildPartial then assigns
            // the declared fields and bitField0_ directly.
            super(builder);
        }

        /**
         * Default state for DEFAULT_INSTANCE and the first step of parsing: all presence bits are
         * clear and the message fields are null, so their getters substitute default instances.
         * The bytes field is empty rather than null, so getUnsignedMintData returns an empty value
         * when the field is unset.
         */
        private LoggableUberMintProto() {
            unsignedMintData_ = com.google.protobuf.ByteString.EMPTY;
        }

        /**
         * Returns data read from the wire that matched no declared field; writeTo,
         * getSerializedSize, equals and hashCode all include it, so it survives a parse-and-write
         * round trip.
         */
        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parsing constructor behind PARSER. It reads tags until the end of input or an end-group
         * tag, stores declared fields and collects everything else as unknown fields. A tag value
         * is (field number << 3) | wire type, where wire type 2 means length-delimited data.
         */
        private LoggableUberMintProto(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Start from the defaults so that fields absent from the input read as unset.
            this();
            // A null registry is rejected up front, before any input is consumed.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input, and case 0 ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 = (1 << 3) | 2, which is unsigned_mint_data. If the field appears
                        // more than once, the last occurrence replaces the earlier ones.
                        case 10: {
                            bitField0_ |= 0x00000008;
                            unsignedMintData_ = input.readBytes();
                            break;
                        }
                        // Tag 26 = (3 << 3) | 2, which is universe. Unlike the bytes field, a
                        // repeated occurrence is merged into the earlier value rather than
                        // replacing it, following protobuf's rule for embedded messages.
                        case 26: {
                            LoggableUberMintUniverse.Builder subBuilder = null;
                            // A set bit means an earlier occurrence was already parsed, so that
                            // value is turned into a builder and the new occurrence is merged on
                            // top of it.
                            if (((bitField0_ & 0x00000001) != 0)) {
                                subBuilder = universe_.toBuilder();
                            }
                            universe_ = input.readMessage(LoggableUberMintUniverse.PARSER, extensionRegistry);
                            // Lays the newly read message over the earlier one; buildPartial skips
                            // the initialization check.
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(universe_);
                                universe_ = subBuilder.buildPartial();
                            }
                            // Presence is set only after a successful read, so a nested read that
                            // throws does not mark the field present.
                            bitField0_ |= 0x00000001;
                            break;
                        }
                        // Tag 34 = (4 << 3) | 2, which is loggable_platform_payload; repeated
                        // occurrences are merged the same way as universe.
                        case 34: {
                            Any.Builder subBuilder = null;
                            if (((bitField0_ & 0x00000002) != 0)) {
                                subBuilder = loggablePlatformPayload_.toBuilder();
                            }
                            loggablePlatformPayload_ = input.readMessage(Any.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(loggablePlatformPayload_);
                                loggablePlatformPayload_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000002;
                            break;
                        }
                        // Tag 50 = (6 << 3) | 2, which is loggable_unsigned_platform_payload.
                        // Fields 2 and 5 have no case here, so their tags fall to default and
                        // become unknown fields.
                        case 50: {
                            Any.Builder subBuilder = null;
                            if (((bitField0_ & 0x00000004) != 0)) {
                                subBuilder = loggableUnsignedPlatformPayload_.toBuilder();
                            }
                            loggableUnsignedPlatformPayload_ = input.readMessage(Any.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(loggableUnsignedPlatformPayload_);
                                loggableUnsignedPlatformPayload_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000004;
                            break;
                        }
                        // Any other tag is kept as an unknown field, including a known field
                        // number with an unexpected wire type (for example tag 8, field 1 as a
                        // varint). parseUnknownField returns false on an end-group tag, which
                        // stops parsing.
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message so that callers such as
                // Builder.mergeFrom(CodedInputStream) can still merge what was read before the
                // error.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O failures are wrapped so that the constructor throws only
                // InvalidProtocolBufferException, which also carries the partial message.
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so a partial message handed back through the
                // exception still has its unknown fields set.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Returns the descriptor assigned by the outer static block; reading it triggers that
         * block if it has not run yet.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return internal_static_shaded_security_credentials_LoggableUberMintProto_descriptor;
        }

        /**
         * Reflection table that maps descriptor fields to this class's accessors;
         * ensureFieldAccessorsInitialized binds it to the message and builder classes on first use
         * and returns the same table afterwards.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return internal_static_shaded_security_credentials_LoggableUberMintProto_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            LoggableUberMintProto.class, LoggableUberMintProto.Builder.class);
        }

        /**
         * Protobuf type {@code shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse}
         */
        public  static final class LoggableUberMintUniverse extends
                GeneratedMessageV3 implements Authenticator$LoggableUberMintProto$LoggableUberMintUniverseOrBuilder {


            // Use LoggableUberMintUniverse.newBuilder() to construct.
            private LoggableUberMintUniverse(GeneratedMessageV3.Builder<?> builder) {
                // Takes the unknown fields from the builder, which is all this type holds.
                super(builder);
            }

            /**
             * Used for DEFAULT_INSTANCE and as the first step of parsing.
             */
            private LoggableUberMintUniverse() {
            }

            @Override
            public final UnknownFieldSet
            getUnknownFields() {
                return this.unknownFields;
            }

            /**
             * Parses the nested message, which declares no fields. Every tag other than 0 goes to
             * parseUnknownField, so the whole body ends up in unknownFields. The size, output,
             * equality and hash code below all work on that set alone.
             */
            private LoggableUberMintUniverse(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                this();
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!parseUnknownField(
                                        input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Same recovery as the outer message: the partial message travels with the
                    // exception.
                    throw e.setUnfinishedMessage(this);
                } catch (java.io.IOException e) {
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                LoggableUberMintUniverse.class, LoggableUberMintUniverse.Builder.class);
            }

            /**
             * Cache with three states: -1 not yet computed, 1 true, 0 false.
             */
            private byte memoizedIsInitialized = -1;

            @Override
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                // There are no required fields, so the answer is true and is cached.
                memoizedIsInitialized = 1;
                return true;
            }

            @Override
            public void
            writeTo(CodedOutputStream output)
                    throws IOException {
                // Writes the retained unknown fields unchanged; when there are none, nothing is
                // written, which is the encoding of an empty message.
                unknownFields.writeTo(output);
            }

            @Override
            public int getSerializedSize() {
                // -1 means not yet computed; the cache stays valid because the message offers no
                // way to change it after construction.
                int size = memoizedSize;
                if (size != -1) return size;

                size = 0;
                size += unknownFields.getSerializedSize();
                memoizedSize = size;
                return size;
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj == this) {
                    return true;
                }
                // Objects of another type are compared by the superclass's descriptor-based
                // equality.
                if (!(obj instanceof LoggableUberMintUniverse)) {
                    return super.equals(obj);
                }
                LoggableUberMintUniverse other = (LoggableUberMintUniverse) obj;

                // With no declared fields, two instances are equal exactly when their unknown
                // fields are equal.
                if (!unknownFields.equals(other.unknownFields)) return false;
                return true;
            }

            @Override
            public int hashCode() {
                // 0 means not computed, so a hash that happens to be 0 is recomputed on every
                // call, with the same result each time.
                if (memoizedHashCode != 0) {
                    return memoizedHashCode;
                }
                // Combines a fixed seed, the descriptor and the unknown fields: hash = 29 * (19 *
                // 41 + descriptorHash) + unknownHash, in wrapping int arithmetic.
                int hash = 41;
                hash = (19 * hash) + getDescriptor().hashCode();
                hash = (29 * hash) + unknownFields.hashCode();
                memoizedHashCode = hash;
                return hash;
            }

            @Override
            public LoggableUberMintUniverse.Builder newBuilderForType() {
                return newBuilder();
            }

            public static LoggableUberMintUniverse.Builder newBuilder() {
                // Starts from the default instance, which toBuilder turns into a fresh empty
                // builder.
                return DEFAULT_INSTANCE.toBuilder();
            }

            public static LoggableUberMintUniverse.Builder newBuilder(LoggableUberMintUniverse prototype) {
                // Fresh builder with the prototype's content merged in.
                return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            @Override
            public LoggableUberMintUniverse.Builder toBuilder() {
                // The default instance has nothing to copy, so it skips the merge; any other
                // instance is merged into a new builder.
                return this == DEFAULT_INSTANCE
                        ? new LoggableUberMintUniverse.Builder() : new LoggableUberMintUniverse.Builder().mergeFrom(this);
            }

            @Override
            protected LoggableUberMintUniverse.Builder newBuilderForType(
                    BuilderParent parent) {
                // Builder tied to a parent, so its changes are reported to that parent; used when
                // this message is edited as a child field.
                LoggableUberMintUniverse.Builder builder = new LoggableUberMintUniverse.Builder(parent);
                return builder;
            }

            /**
             * Protobuf type {@code shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse}
             */
            public  static final class Builder extends
                    GeneratedMessageV3.Builder<LoggableUberMintUniverse.Builder> implements
                    Authenticator$LoggableUberMintProto$LoggableUberMintUniverseOrBuilder {
                @Override
                protected FieldAccessorTable
                internalGetFieldAccessorTable() {
                    return internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(
                                    LoggableUberMintUniverse.class, LoggableUberMintUniverse.Builder.class);
                }

                // Construct using LoggableUberMintUniverse.newBuilder()
                private Builder() {
                    maybeForceBuilderInitialization();
                }

                private Builder(
                        BuilderParent parent) {
                    super(parent);
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    if (LoggableUberMintUniverse.alwaysUseFieldBuilders) {
                    }
                }

                @Override
                public Descriptors.Descriptor
                getDescriptorForType() {
                    return internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_descriptor;
                }

                @Override
                public LoggableUberMintUniverse getDefaultInstanceForType() {
                    return LoggableUberMintUniverse.getDefaultInstance();
                }

                @Override
                public LoggableUberMintUniverse build() {
                    // The check after buildPartial passes because this type's isInitialized
                    // returns true, so build returns the same result as buildPartial.
                    LoggableUberMintUniverse result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                @Override
                public LoggableUberMintUniverse buildPartial() {
                    // Builds a message from the builder's unknown fields; onBuilt marks the
                    // builder clean so that its next change notifies a parent again.
                    LoggableUberMintUniverse result = new LoggableUberMintUniverse(this);
                    onBuilt();
                    return result;
                }

                @Override
                public LoggableUberMintUniverse.Builder clone() {
                    return (LoggableUberMintUniverse.Builder) super.clone();
                }

                @Override
                public LoggableUberMintUniverse.Builder setField(
                        Descriptors.FieldDescriptor field,
                        Object value) {
                    return (LoggableUberMintUniverse.Builder) super.setField(field, value);
                }

                @Override
                public LoggableUberMintUniverse.Builder addRepeatedField(
                        Descriptors.FieldDescriptor field,
                        Object value) {
                    return (LoggableUberMintUniverse.Builder) super.addRepeatedField(field, value);
                }

                @Override
                public LoggableUberMintUniverse.Builder mergeFrom(Message other) {
                    // Input of the same type takes the direct path; any other Message is merged
                    // field by field through reflection in the superclass.
                    if (other instanceof LoggableUberMintUniverse) {
                        return mergeFrom((LoggableUberMintUniverse) other);
                    } else {
                        super.mergeFrom(other);
                        return this;
                    }
                }

                public LoggableUberMintUniverse.Builder mergeFrom(LoggableUberMintUniverse other) {
                    // Merging the default instance changes nothing and returns early, without
                    // calling onChanged.
                    if (other == LoggableUberMintUniverse.getDefaultInstance()) return this;
                    // Combines the other message's unknown fields with this builder's; for this
                    // type that is its entire content.
                    this.mergeUnknownFields(other.unknownFields);
                    onChanged();
                    return this;
                }

                @Override
                public final boolean isInitialized() {
                    return true;
                }

                @Override
                public LoggableUberMintUniverse.Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    LoggableUberMintUniverse parsedMessage = null;
                    try {
                        // Parses a whole message first, then merges it in the finally block.
                        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        // On a parse error, keeps what was read so that the finally block still
                        // merges it, then rethrows the underlying IOException if one caused the
                        // failure.
                        parsedMessage = (LoggableUberMintUniverse) e.getUnfinishedMessage();
                        throw e.unwrapIOException();
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                @Override
                public final LoggableUberMintUniverse.Builder setUnknownFields(
                        final UnknownFieldSet unknownFields) {
                    return super.setUnknownFields(unknownFields);
                }

                @Override
                public final LoggableUberMintUniverse.Builder mergeUnknownFields(
                        final UnknownFieldSet unknownFields) {
                    return super.mergeUnknownFields(unknownFields);
                }


                // @@protoc_insertion_point(builder_scope:shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse)
            }

            // @@protoc_insertion_point(class_scope:shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse)
            private static final LoggableUberMintUniverse DEFAULT_INSTANCE;

            static {
                // Shared default instance built with the empty constructor; toBuilder and
                // mergeFrom compare against it by identity.
                DEFAULT_INSTANCE = new LoggableUberMintUniverse();
            }

            public static LoggableUberMintUniverse getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Parser whose parsePartialFrom runs the parsing constructor; the AbstractParser base
             * class supplies the other parse entry points.
             */
            @Deprecated public static final Parser<LoggableUberMintUniverse>
                    PARSER = new AbstractParser<LoggableUberMintUniverse>() {
                @Override
                public LoggableUberMintUniverse parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new LoggableUberMintUniverse(input, extensionRegistry);
                }
            };

            @Override
            public Parser<LoggableUberMintUniverse> getParserForType() {
                return PARSER;
            }

            @Override
            public LoggableUberMintUniverse getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }

        }

        /**
         * Presence bits for the four optional fields. A getter returns a default value while its
         * bit is clear, so only the has methods tell whether a field was set.
         */
        private int bitField0_;
        /**
         * Field number of universe; hashCode also mixes it in, so equal values in different fields
         * contribute differently.
         */
        public static final int UNIVERSE_FIELD_NUMBER = 3;
        private LoggableUberMintUniverse universe_;
        /**
         * <code>optional .shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse universe = 3;</code>
         */
        public boolean hasUniverse() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional .shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse universe = 3;</code>
         */
        public LoggableUberMintUniverse getUniverse() {
            // An unset field returns the nested type's default instance instead of null.
            return universe_ == null ? LoggableUberMintUniverse.getDefaultInstance() : universe_;
        }
        public static final int LOGGABLE_PLATFORM_PAYLOAD_FIELD_NUMBER = 4;
        private Any loggablePlatformPayload_;
        /**
         * <code>optional .shaded.google.protobuf.Any loggable_platform_payload = 4;</code>
         */
        public boolean hasLoggablePlatformPayload() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional .shaded.google.protobuf.Any loggable_platform_payload = 4;</code>
         */
        public Any getLoggablePlatformPayload() {
            // Same substitution of a default for null, using Any's default instance.
            return loggablePlatformPayload_ == null ? Any.getDefaultInstance() : loggablePlatformPayload_;
        }
        public static final int LOGGABLE_UNSIGNED_PLATFORM_PAYLOAD_FIELD_NUMBER = 6;
        private Any loggableUnsignedPlatformPayload_;
        /**
         * <code>optional .shaded.google.protobuf.Any loggable_unsigned_platform_payload = 6;</code>
         */
        public boolean hasLoggableUnsignedPlatformPayload() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>optional .shaded.google.protobuf.Any loggable_unsigned_platform_payload = 6;</code>
         */
        public Any getLoggableUnsignedPlatformPayload() {
            return loggableUnsignedPlatformPayload_ == null ? Any.getDefaultInstance() : loggableUnsignedPlatformPayload_;
        }
        /**
         * unsigned_mint_data has field number 1 but presence bit 0x8, the highest of the four
         * bits.
         */
        public static final int UNSIGNED_MINT_DATA_FIELD_NUMBER = 1;
        private ByteString unsignedMintData_;
        /**
         * <code>optional bytes unsigned_mint_data = 1;</code>
         */
        public boolean hasUnsignedMintData() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <code>optional bytes unsigned_mint_data = 1;</code>
         */
        public ByteString getUnsignedMintData() {
            // Returned as it is; ByteString is immutable, so callers cannot change the message
            // through it.
            return unsignedMintData_;
        }

        /**
         * Same three-state cache as the nested type: -1 unknown, 1 true, 0 false.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // No field is required, so the answer is true and is cached.
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes only the fields whose presence bit is set, in ascending field-number order (1, 3,
         * 4, 6), followed by the unknown fields. A set field holding an empty value is still
         * written.
         */
        @Override
        public void
        writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000008) != 0)) {
                output.writeBytes(1, unsignedMintData_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(3, getUniverse());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(4, getLoggablePlatformPayload());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                output.writeMessage(6, getLoggableUnsignedPlatformPayload());
            }
            unknownFields.writeTo(output);
        }

        /**
         * Must add up to exactly what writeTo emits, so it checks the same bits. For example, if
         * only unsigned_mint_data is set, to 3 bytes, computeBytesSize(1, data) gives 1 tag byte +
         * 1 length byte + 3 = 5. The total is then 5 plus the size of the unknown fields.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            // -1 means not computed; the cached value stays correct because the message offers no
            // way to change it.
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000008) != 0)) {
                size += com.google.protobuf.CodedOutputStream.computeBytesSize(1, unsignedMintData_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(3, getUniverse());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(4, getLoggablePlatformPayload());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(6, getLoggableUnsignedPlatformPayload());
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof LoggableUberMintProto)) {
                return super.equals(obj);
            }
            LoggableUberMintProto other = (LoggableUberMintProto) obj;

            // Presence is compared first, so an unset field and a field set to its default value
            // make two messages unequal.
            if (hasUniverse() != other.hasUniverse()) return false;
            if (hasUniverse()) {
                if (!getUniverse()
                        .equals(other.getUniverse())) return false;
            }
            if (hasLoggablePlatformPayload() != other.hasLoggablePlatformPayload()) return false;
            if (hasLoggablePlatformPayload()) {
                if (!getLoggablePlatformPayload()
                        .equals(other.getLoggablePlatformPayload())) return false;
            }
            if (hasLoggableUnsignedPlatformPayload() != other.hasLoggableUnsignedPlatformPayload()) return false;
            if (hasLoggableUnsignedPlatformPayload()) {
                if (!getLoggableUnsignedPlatformPayload()
                        .equals(other.getLoggableUnsignedPlatformPayload())) return false;
            }
            if (hasUnsignedMintData() != other.hasUnsignedMintData()) return false;
            if (hasUnsignedMintData()) {
                if (!getUnsignedMintData()
                        .equals(other.getUnsignedMintData())) return false;
            }
            // Unknown fields count too: messages with equal declared fields but different
            // unrecognised data are not equal.
            if (!unknownFields.equals(other.unknownFields)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // 0 means not computed; a real hash of 0 is simply recomputed on each call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Each set field adds its number and then its value: hash = 53 * (37 * hash + number)
            // + valueHash. For example, if only unsigned_mint_data is set, to d, the result is 29
            // * (53 * (37 * (19 * 41 + descriptorHash) + 1) + d.hashCode()) + unknownHash, in
            // wrapping int arithmetic.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasUniverse()) {
                hash = (37 * hash) + UNIVERSE_FIELD_NUMBER;
                hash = (53 * hash) + getUniverse().hashCode();
            }
            if (hasLoggablePlatformPayload()) {
                hash = (37 * hash) + LOGGABLE_PLATFORM_PAYLOAD_FIELD_NUMBER;
                hash = (53 * hash) + getLoggablePlatformPayload().hashCode();
            }
            if (hasLoggableUnsignedPlatformPayload()) {
                hash = (37 * hash) + LOGGABLE_UNSIGNED_PLATFORM_PAYLOAD_FIELD_NUMBER;
                hash = (53 * hash) + getLoggableUnsignedPlatformPayload().hashCode();
            }
            if (hasUnsignedMintData()) {
                hash = (37 * hash) + UNSIGNED_MINT_DATA_FIELD_NUMBER;
                hash = (53 * hash) + getUnsignedMintData().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static LoggableUberMintProto parseFrom(
                com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            // The parser's parseFrom throws InvalidProtocolBufferException on malformed input.
            return PARSER.parseFrom(data);
        }

        @Override
        public LoggableUberMintProto.Builder newBuilderForType() {
            return newBuilder();
        }

        public static LoggableUberMintProto.Builder newBuilder() {
            // Fresh builder obtained through the default instance's toBuilder.
            return DEFAULT_INSTANCE.toBuilder();
        }


        @Override
        public LoggableUberMintProto.Builder toBuilder() {
            // The default instance yields an empty builder with no merge; any other instance is
            // merged into a new builder, so the builder starts with that instance's set fields.
            return this == DEFAULT_INSTANCE
                    ? new LoggableUberMintProto.Builder() : new LoggableUberMintProto.Builder().mergeFrom(this);
        }

        @Override
        protected LoggableUberMintProto.Builder newBuilderForType(
                BuilderParent parent) {
            // Child builder tied to a parent; its change notifications reach that parent.
            LoggableUberMintProto.Builder builder = new LoggableUberMintProto.Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code shaded.security.credentials.LoggableUberMintProto}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<LoggableUberMintProto.Builder> implements
                Authenticator$LoggableUberMintProtoOrBuilder {
            /**
             * Builder-side presence bits with the same layout as the message's: universe 0x1,
             * platform payload 0x2, unsigned platform payload 0x4, unsigned mint data 0x8.
             * buildPartial carries them over.
             */
            private int bitField0_;

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return internal_static_shaded_security_credentials_LoggableUberMintProto_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                LoggableUberMintProto.class, LoggableUberMintProto.Builder.class);
            }

            // Construct using LoggableUberMintProto.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When the library-wide alwaysUseFieldBuilders flag is on, creates all three nested
             * field builders up front. That moves each message field out of its plain field and
             * into its SingleFieldBuilderV3.
             */
            private void maybeForceBuilderInitialization() {
                if (LoggableUberMintProto.alwaysUseFieldBuilders) {
                    getUniverseFieldBuilder();
                    getLoggablePlatformPayloadFieldBuilder();
                    getLoggableUnsignedPlatformPayloadFieldBuilder();
                }
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return internal_static_shaded_security_credentials_LoggableUberMintProto_descriptor;
            }

            @Override
            public LoggableUberMintProto getDefaultInstanceForType() {
                return LoggableUberMintProto.getDefaultInstance();
            }

            @Override
            public LoggableUberMintProto build() {
                // build differs from buildPartial only by the initialization check, which passes
                // here because isInitialized returns true.
                LoggableUberMintProto result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public LoggableUberMintProto buildPartial() {
                // The private constructor takes the unknown fields; the declared fields and the
                // bits are assigned directly below.
                LoggableUberMintProto result = new LoggableUberMintProto(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // Each message field's value comes from its field builder if one exists, and
                // otherwise from the plain field; getUniverseFieldBuilder clears the plain field
                // when it creates the builder, so only one of the two is in use.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    if (universeBuilder_ == null) {
                        result.universe_ = universe_;
                    } else {
                        result.universe_ = universeBuilder_.build();
                    }
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    if (loggablePlatformPayloadBuilder_ == null) {
                        result.loggablePlatformPayload_ = loggablePlatformPayload_;
                    } else {
                        result.loggablePlatformPayload_ = loggablePlatformPayloadBuilder_.build();
                    }
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    if (loggableUnsignedPlatformPayloadBuilder_ == null) {
                        result.loggableUnsignedPlatformPayload_ = loggableUnsignedPlatformPayload_;
                    } else {
                        result.loggableUnsignedPlatformPayload_ = loggableUnsignedPlatformPayloadBuilder_.build();
                    }
                    to_bitField0_ |= 0x00000004;
                }
                // The bytes field has no field builder, so only its bit needs copying here.
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    to_bitField0_ |= 0x00000008;
                }
                // Assigned regardless of the bit; the bit copied above, not this value, decides
                // whether the field counts as present.
                result.unsignedMintData_ = unsignedMintData_;
                // The result's bits are replaced as a whole, so they match the builder's bits at
                // this moment.
                result.bitField0_ = to_bitField0_;
                // onBuilt marks the builder clean, so the next change notifies a parent builder
                // again.
                onBuilt();
                return result;
            }

            @Override
            public LoggableUberMintProto.Builder clone() {
                return (LoggableUberMintProto.Builder) super.clone();
            }

            @Override
            public LoggableUberMintProto.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return (LoggableUberMintProto.Builder) super.setField(field, value);
            }

            @Override
            public LoggableUberMintProto.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return (LoggableUberMintProto.Builder) super.addRepeatedField(field, value);
            }

            @Override
            public LoggableUberMintProto.Builder mergeFrom(Message other) {
                // Input of the same type takes the direct path; other messages go through
                // reflective merging in the superclass.
                if (other instanceof LoggableUberMintProto) {
                    return mergeFrom((LoggableUberMintProto) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merge rule: message fields set in the other message are merged into this builder's
             * values, the bytes field is overwritten and unknown fields are combined. Fields that
             * are unset in the other message leave this builder's values alone.
             */
            public LoggableUberMintProto.Builder mergeFrom(LoggableUberMintProto other) {
                // The default instance has nothing set, so merging it changes nothing and skips
                // onChanged.
                if (other == LoggableUberMintProto.getDefaultInstance()) return this;
                if (other.hasUniverse()) {
                    mergeUniverse(other.getUniverse());
                }
                if (other.hasLoggablePlatformPayload()) {
                    mergeLoggablePlatformPayload(other.getLoggablePlatformPayload());
                }
                if (other.hasLoggableUnsignedPlatformPayload()) {
                    mergeLoggableUnsignedPlatformPayload(other.getLoggableUnsignedPlatformPayload());
                }
                // Bytes are replaced, not appended: merging data B into a builder that holds A
                // leaves B.
                if (other.hasUnsignedMintData()) {
                    setUnsignedMintData(other.getUnsignedMintData());
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses a full message and merges it into this builder. On an error, the partial
             * message is still merged before the exception propagates, so afterwards the builder
             * may hold part of the input.
             */
            @Override
            public LoggableUberMintProto.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                LoggableUberMintProto parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (LoggableUberMintProto) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Plain storage for universe, used while universeBuilder_ is null; once the field
             * builder exists, it holds the value and this field is null.
             */
            private LoggableUberMintUniverse universe_;
            private SingleFieldBuilderV3<
                    LoggableUberMintUniverse, LoggableUberMintUniverse.Builder, Authenticator$LoggableUberMintProto$LoggableUberMintUniverseOrBuilder> universeBuilder_;

            /**
             * <code>optional .shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse universe = 3;</code>
             */
            public LoggableUberMintUniverse getUniverse() {
                // Reads from whichever storage is in use, returning the default instance for an
                // unset plain field.
                if (universeBuilder_ == null) {
                    return universe_ == null ? LoggableUberMintUniverse.getDefaultInstance() : universe_;
                } else {
                    return universeBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse universe = 3;</code>
             */
            public LoggableUberMintProto.Builder mergeUniverse(LoggableUberMintUniverse value) {
                if (universeBuilder_ == null) {
                    // Merges only when a real earlier value exists, and otherwise stores value as
                    // the field. For example, merging into an unset field stores value itself,
                    // while merging into a set, non-default value builds a combined message from
                    // both.
                    if (((bitField0_ & 0x00000001) != 0) &&
                            universe_ != null &&
                            universe_ != LoggableUberMintUniverse.getDefaultInstance()) {
                        universe_ =
                                LoggableUberMintUniverse.newBuilder(universe_).mergeFrom(value).buildPartial();
                    } else {
                        universe_ = value;
                    }
                    onChanged();
                } else {
                    // When a field builder exists, that builder performs the merge and its own
                    // change notification.
                    universeBuilder_.mergeFrom(value);
                }
                // The bit is set on every path, so even merging a default instance marks universe
                // as present.
                bitField0_ |= 0x00000001;
                return this;
            }

            /**
             * <code>optional .shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse universe = 3;</code>
             */
            private SingleFieldBuilderV3<
                    LoggableUberMintUniverse, LoggableUberMintUniverse.Builder, Authenticator$LoggableUberMintProto$LoggableUberMintUniverseOrBuilder>
            getUniverseFieldBuilder() {
                // Creates the field builder on first use, seeded with the current value, the
                // parent link and this builder's clean state.
                if (universeBuilder_ == null) {
                    universeBuilder_ = new SingleFieldBuilderV3<
                            LoggableUberMintUniverse, LoggableUberMintUniverse.Builder, Authenticator$LoggableUberMintProto$LoggableUberMintUniverseOrBuilder>(
                            getUniverse(),
                            getParentForChildren(),
                            isClean());
                    // Clears the plain value so the field builder is the only place universe is
                    // stored from now on; getUniverse and buildPartial check the builder first for
                    // this reason.
                    universe_ = null;
                }
                return universeBuilder_;
            }

            /**
             * Same dual storage as universe: a plain Any until loggablePlatformPayloadBuilder_ is
             * created, then null.
             */
            private Any loggablePlatformPayload_;
            private SingleFieldBuilderV3<
                    Any, Any.Builder, AnyOrBuilder> loggablePlatformPayloadBuilder_;

            /**
             * <code>optional .shaded.google.protobuf.Any loggable_platform_payload = 4;</code>
             */
            public Any getLoggablePlatformPayload() {
                if (loggablePlatformPayloadBuilder_ == null) {
                    return loggablePlatformPayload_ == null ? Any.getDefaultInstance() : loggablePlatformPayload_;
                } else {
                    return loggablePlatformPayloadBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .shaded.google.protobuf.Any loggable_platform_payload = 4;</code>
             */
            public LoggableUberMintProto.Builder mergeLoggablePlatformPayload(Any value) {
                if (loggablePlatformPayloadBuilder_ == null) {
                    // Same merge-or-replace rule as mergeUniverse, using Any's own merge.
                    if (((bitField0_ & 0x00000002) != 0) &&
                            loggablePlatformPayload_ != null &&
                            loggablePlatformPayload_ != Any.getDefaultInstance()) {
                        loggablePlatformPayload_ =
                                Any.newBuilder(loggablePlatformPayload_).mergeFrom(value).buildPartial();
                    } else {
                        loggablePlatformPayload_ = value;
                    }
                    onChanged();
                } else {
                    loggablePlatformPayloadBuilder_.mergeFrom(value);
                }
                // Marks the payload as present even when value is Any's default instance.
                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * <code>optional .shaded.google.protobuf.Any loggable_platform_payload = 4;</code>
             */
            private SingleFieldBuilderV3<
                    Any, Any.Builder, AnyOrBuilder>
            getLoggablePlatformPayloadFieldBuilder() {
                if (loggablePlatformPayloadBuilder_ == null) {
                    loggablePlatformPayloadBuilder_ = new SingleFieldBuilderV3<
                            Any, Any.Builder, AnyOrBuilder>(
                            getLoggablePlatformPayload(),
                            getParentForChildren(),
                            isClean());
                    // From here on the field builder is the only holder of the payload.
                    loggablePlatformPayload_ = null;
                }
                return loggablePlatformPayloadBuilder_;
            }

            /**
             * Dual storage for the unsigned platform payload, following the same rules as the
             * other Any field.
             */
            private Any loggableUnsignedPlatformPayload_;
            private SingleFieldBuilderV3<
                    Any, Any.Builder, AnyOrBuilder> loggableUnsignedPlatformPayloadBuilder_;

            /**
             * <code>optional .shaded.google.protobuf.Any loggable_unsigned_platform_payload = 6;</code>
             */
            public Any getLoggableUnsignedPlatformPayload() {
                if (loggableUnsignedPlatformPayloadBuilder_ == null) {
                    return loggableUnsignedPlatformPayload_ == null ? Any.getDefaultInstance() : loggableUnsignedPlatformPayload_;
                } else {
                    return loggableUnsignedPlatformPayloadBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .shaded.google.protobuf.Any loggable_unsigned_platform_payload = 6;</code>
             */
            public LoggableUberMintProto.Builder mergeLoggableUnsignedPlatformPayload(Any value) {
                if (loggableUnsignedPlatformPayloadBuilder_ == null) {
                    // Merge-or-replace as above; presence bit 0x4 is set afterwards on both paths.
                    if (((bitField0_ & 0x00000004) != 0) &&
                            loggableUnsignedPlatformPayload_ != null &&
                            loggableUnsignedPlatformPayload_ != Any.getDefaultInstance()) {
                        loggableUnsignedPlatformPayload_ =
                                Any.newBuilder(loggableUnsignedPlatformPayload_).mergeFrom(value).buildPartial();
                    } else {
                        loggableUnsignedPlatformPayload_ = value;
                    }
                    onChanged();
                } else {
                    loggableUnsignedPlatformPayloadBuilder_.mergeFrom(value);
                }
                bitField0_ |= 0x00000004;
                return this;
            }

            /**
             * <code>optional .shaded.google.protobuf.Any loggable_unsigned_platform_payload = 6;</code>
             */
            private SingleFieldBuilderV3<
                    Any, Any.Builder, AnyOrBuilder>
            getLoggableUnsignedPlatformPayloadFieldBuilder() {
                if (loggableUnsignedPlatformPayloadBuilder_ == null) {
                    loggableUnsignedPlatformPayloadBuilder_ = new SingleFieldBuilderV3<
                            Any, Any.Builder, AnyOrBuilder>(
                            getLoggableUnsignedPlatformPayload(),
                            getParentForChildren(),
                            isClean());
                    // The plain reference is cleared once the field builder takes over.
                    loggableUnsignedPlatformPayload_ = null;
                }
                return loggableUnsignedPlatformPayloadBuilder_;
            }

            /**
             * Starts empty with its bit clear; setUnsignedMintData sets both the value and the
             * bit.
             */
            private ByteString unsignedMintData_ = ByteString.EMPTY;

            /**
             * <code>optional bytes unsigned_mint_data = 1;</code>
             */
            public LoggableUberMintProto.Builder setUnsignedMintData(ByteString value) {
                // Null is rejected before any state changes, so a failed call leaves the builder
                // as it was.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                unsignedMintData_ = value;
                // Notifies a parent builder, if there is one, that this builder changed.
                onChanged();
                return this;
            }

            @Override
            public final LoggableUberMintProto.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final LoggableUberMintProto.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:shaded.security.credentials.LoggableUberMintProto)
        }

        // @@protoc_insertion_point(class_scope:shaded.security.credentials.LoggableUberMintProto)
        private static final LoggableUberMintProto DEFAULT_INSTANCE;

        static {
            // Default instance built with the empty constructor: no bits set, empty bytes and null
            // message fields.
            DEFAULT_INSTANCE = new LoggableUberMintProto();
        }

        public static LoggableUberMintProto getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parser used by parseFrom and by Builder.mergeFrom(CodedInputStream); its
         * parsePartialFrom builds a message without an initialization check.
         */
        @Deprecated public static final Parser<LoggableUberMintProto>
                PARSER = new AbstractParser<LoggableUberMintProto>() {
            @Override
            public LoggableUberMintProto parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each parse creates a new message through the private parsing constructor.
                return new LoggableUberMintProto(input, extensionRegistry);
            }
        };

        @Override
        public Parser<LoggableUberMintProto> getParserForType() {
            return PARSER;
        }

        @Override
        public LoggableUberMintProto getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Descriptors and accessor tables for both message types, assigned once in the static block
     * below and read by the nested classes' getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            internal_static_shaded_security_credentials_LoggableUberMintProto_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_shaded_security_credentials_LoggableUberMintProto_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Not final, but assigned only in the static block below.
     */
    private static Descriptors.FileDescriptor
            descriptor;



    static {
        // Serialized definitions of this file's types, split into string pieces that + joins into
        // one array element.
        String[] descriptorData = {
                "\n/shaded/security/credentials/authenticato" +
                        "r.proto\022\033shaded.security.credentials\032 sh" +
                        "aded/google/protobuf/any.proto\"\303\002\n\025Logga" +
                        "bleUberMintProto\022]\n\010universe\030\003 \001(\0132K.sh" +
                        "aded.security.credentials.LoggableUberMi" +
                        "ntProto.LoggableUberMintUniverse\022>\n\031logg" +
                        "able_platform_payload\030\004 \001(\0132\033.shaded.go" +
                        "ogle.protobuf.Any\022G\n\"loggable_unsigned_" +
                        "platform_payload\030\006 \001(\0132\033.shaded.google." +
                        "protobuf.Any\022\032\n\022unsigned_mint_data\030\001 \001(\f" +
                        "\032\032\n\030LoggableUberMintUniverseJ\004\010\002\020\003J\004\010\005\020\006B" +
                        "(\n&shaded.com.google.security.credentials"
        };
        // Builds the file descriptor from the serialized data and resolves its reference to Any
        // against AnyProto's descriptor, which is passed as the only dependency.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                com.google.protobuf.AnyProto.getDescriptor(),
                        });
        // Index 0 of the file's message types is the outer message; the nested universe type is
        // index 0 of that message's nested types.
        internal_static_shaded_security_credentials_LoggableUberMintProto_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are matched to the descriptor's fields by position and resolve to the
        // accessors that reflection calls, so their order must follow the descriptor's field
        // order.
        internal_static_shaded_security_credentials_LoggableUberMintProto_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_shaded_security_credentials_LoggableUberMintProto_descriptor,
                new String[] {"Universe", "LoggablePlatformPayload", "LoggableUnsignedPlatformPayload", "UnsignedMintData", });
        internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_descriptor =
                internal_static_shaded_security_credentials_LoggableUberMintProto_descriptor.getNestedTypes().get(0);
        // The name list is empty because the nested type declares no fields.
        internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_shaded_security_credentials_LoggableUberMintProto_LoggableUberMintUniverse_descriptor,
                new String[] {});
        AnyProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
