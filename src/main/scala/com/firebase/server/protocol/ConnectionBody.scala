/*
 * Abstract base for the connection-control bodies decoded from client frames.
 */
package com.firebase.server.protocol

abstract class ConnectionBody
