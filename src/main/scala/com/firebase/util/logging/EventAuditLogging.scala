package com.firebase.util.logging

import org.slf4j.{Logger, LoggerFactory}

/**
 * Logging that writes to the dedicated event audit logger, so audit lines can be routed apart
 * from the class-named application logs.
 */
trait EventAuditLogging extends Logging {
  @transient override protected lazy val logger: Logger = LoggerFactory.getLogger(EventAuditLogging.loggerName)
}

object EventAuditLogging {
  /**
   * Renaming this changes which logger configuration entries match this output.
   */
  val loggerName = "com.firebase.eventaudit"
}
