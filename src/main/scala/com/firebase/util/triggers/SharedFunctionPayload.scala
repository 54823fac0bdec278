package com.firebase.util.triggers

/**
 * A function event payload shared by the trigger's deliveries.
 */
case class SharedFunctionPayload (
    eventType: EventType,
    parameters: Map[String,String],
    auth: FunctionAuth,
    data: FunctionData,
    namespace: String,
    path: String,
    timestamp: String,
    eventId: String) {

  /**
   * A Firebase resource string.
   */
  def resource = s"projects/_/instances/$namespace/refs/$path"

}
