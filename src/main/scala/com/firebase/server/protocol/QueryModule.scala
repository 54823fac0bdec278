/*
 * Registers the Query deserializer and serializer resolvers with any ObjectMapper that uses this
 * module.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.module.scala.JacksonModule

trait QueryModule extends Module with JacksonModule {
  this += { ctx => ctx.addDeserializers(QueryDeserializerResolver); ctx.addSerializers(QuerySerializerResolver) }
}
