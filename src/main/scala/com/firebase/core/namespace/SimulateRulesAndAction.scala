/*
 * Four admin messages, each a case class that carries its setting or simulation inputs and
 * overrides name with a fixed snake_case string naming the message kind.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.WriteSizeLimit
import com.firebase.core.security.AdminAccess

/**
 * Pairs a rules source string with untyped auth data and one IO action to simulate; adminAccess
 * may be None.
 */
case class SimulateRulesAndAction(rulesString: String, authData: Any, action: IOAction, adminAccess: Option[AdminAccess]) extends AdminMessage {
  override val name: String = "simulate_action"
}

case class SetStrictTriggerValidation(triggersEnabled: Boolean) extends AdminMessage {
  override val name: String = "set_strict_trigger_validation"
}

case class SetDefaultWriteSizeLimit(defaultWriteSizeLimit: WriteSizeLimit) extends AdminMessage {
  override val name: String = "set_default_write_size_limit"
}

case class SetCloudLoggingEnabled(cloudLoggingEnabled: Boolean) extends AdminMessage {
  override val name: String = "set_cloud_logging_enabled"
}
