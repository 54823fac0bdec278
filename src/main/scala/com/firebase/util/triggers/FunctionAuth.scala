package com.firebase.util.triggers

/**
 * Authentication information from the trigger request.
 */
case class FunctionAuth(
    admin: Boolean,
    variable: Any /* any data to be injected */) {

  override def toString =
    "auth{admin:" + admin + ", variable:" + variable + "}"

  /**
   * Converts to a map of the auth fields.
   */
  def toMap: Map[String, Any] = {
    var m = Map[String, Any](
      "admin" -> admin)

    // The map gets a "variable" key only when variable is neither None nor null; a Some is stored
    // still wrapped.
    variable match {
      //Treat None and null as not being defined
      case None => //No authVar to worry about
      case null => //No authVar to worry about
      case x => m += "variable" -> x
    }

    m
  }
}
