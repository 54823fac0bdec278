package com.firebase.util.triggers

import com.fasterxml.jackson.databind.Module.SetupContext
import com.fasterxml.jackson.module.scala.JacksonModule

/**
  * The classes relevant for serialization. See the individual serializers/deserializers for more
  * information on how the serialization is done.<br><br>
  *
  * Use this module with an object mapper like:<br>
  * {{{
  *   val m = new ObjectMapper()
  *   m.registerModule(FunctionDiskPersistenceModule)
  *
  *   m.writeValueAsString(...)
  *   ...
  *   m.readValue(..., ...)
  * }}}
  */
object FunctionDiskPersistenceModule extends JacksonModule {
  // Jackson runs this when the module is registered with a mapper. Serializers and deserializers
  // are added in pairs, so whatever these serializers write to disk has a matching reader here.
  this += { setupContext: SetupContext =>
    setupContext.addSerializers(FunctionPayloadDiskSerializer)
    setupContext.addSerializers(SharedFunctionPayloadDiskSerializer)
    setupContext.addSerializers(FunctionDataDiskSerializer)

    setupContext.addDeserializers(FunctionPayloadDiskDeserializer)
    setupContext.addDeserializers(SharedFunctionPayloadDiskDeserializer)
    setupContext.addDeserializers(FunctionDataDiskDeserializer)
  }
}
