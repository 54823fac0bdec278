/*
 * Shared singleton exception for a pooled socket that was closed and released.
 */
package com.firebase.server.client

case object ChannelClosedException extends Exception("The underlying socket was closed and released from the connection pool")
