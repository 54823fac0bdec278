/*
 * Installs EventFlowPayloadSerializer on any mapper that registers this module.
 */
package com.firebase.util.triggers.format

import com.fasterxml.jackson.module.scala.JacksonModule

object EventFlowPayloadWireModule extends JacksonModule {

  this += {
    _.addSerializers(EventFlowPayloadSerializer)
  }

}
