/*
 * Read-only view shared by the nested universe message and its builder; it adds nothing to
 * MessageOrBuilder.
 */
package shaded.com.google.security.credentials;

import com.google.protobuf.MessageOrBuilder;

public interface Authenticator$LoggableUberMintProto$LoggableUberMintUniverseOrBuilder extends MessageOrBuilder {
    // @@protoc_insertion_point(interface_extends:shaded.security.credentials.LoggableUberMintProto.LoggableUberMintUniverse)
}
