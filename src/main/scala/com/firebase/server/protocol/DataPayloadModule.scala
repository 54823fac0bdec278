/*
 * Jackson module that only mixes in the DataPayload deserializer registration.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.databind.Module

trait DataPayloadModule
  extends Module
  with DataPayloadDeserializerModule
