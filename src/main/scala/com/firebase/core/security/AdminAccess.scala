package com.firebase.core.security

trait AdminAccess

object AdminAccess {

  /**
    * Parses an admin access flag: "ro" (read-only), "wo" (write-only) or "f" (full).
    * Any other value grants no admin access.
    */
  def fromString(s: String): Option[AdminAccess] = s match {
    // Matching is exact and case-sensitive. Every parsed flag turns rules validation off.
    case "ro" => Some(ReadOnlyAccess.apply(validateRules = false))
    case "wo" => Some(WriteOnlyAccess.apply(validateRules = false))
    case "f" => Some(FullAccess.apply(validateRules = false))
    case _ => None
  }

}
