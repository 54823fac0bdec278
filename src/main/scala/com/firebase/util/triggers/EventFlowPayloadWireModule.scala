/*
 * Jackson module that registers EventFlowPayloadSerializer when added to an ObjectMapper.
 */
package com.firebase.util.triggers

import com.fasterxml.jackson.module.scala.JacksonModule

object EventFlowPayloadWireModule extends JacksonModule {
  this += { _.addSerializers(EventFlowPayloadSerializer) }
}
