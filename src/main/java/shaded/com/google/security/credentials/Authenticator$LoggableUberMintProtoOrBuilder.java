/*
 * Read-only view of the outer message and its builder, with no added accessors.
 */
package shaded.com.google.security.credentials;

import com.google.protobuf.MessageOrBuilder;

public interface Authenticator$LoggableUberMintProtoOrBuilder extends MessageOrBuilder {
}
