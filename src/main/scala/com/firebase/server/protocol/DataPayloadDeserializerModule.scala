/*
 * Adds DataPayloadDeserializerResolver to the deserializers of any Jackson mapper that registers
 * this module.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.module.scala.JacksonModule

trait DataPayloadDeserializerModule
  extends Module
  with JacksonModule {

  this += { _.addDeserializers(DataPayloadDeserializerResolver) }

}
