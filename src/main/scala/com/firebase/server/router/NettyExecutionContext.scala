/*
 * Adapts an ExecutorService into a Scala ExecutionContext for running futures.
 */
package com.firebase.server.router

import java.util.concurrent.ExecutorService
import com.firebase.util.logging.Logging
import scala.concurrent.ExecutionContext

object NettyExecutionContext extends Logging {

  def eventLoopToExecutionContext(service: ExecutorService): ExecutionContext = {
    // Any failure the context reports is logged through error with a fixed message.
    ExecutionContext.fromExecutorService(service, error("NettyExecutionContext encountered an error", _))
  }

}
