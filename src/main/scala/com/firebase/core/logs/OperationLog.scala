package com.firebase.core.logs

import com.firebase.core.namespace.profiler.ProfilerOperationMessage

import scala.collection.mutable

/**
 * Operations waiting to be written to the data access log. The profiler adds them and the periodic
 * logger drains them; one lock keeps them in call order.
 */
class OperationLog {
  private val operations = mutable.ArrayBuffer[ProfilerOperationMessage]()

  def log(op: ProfilerOperationMessage): Unit = synchronized { operations += op }

  def count: Int = synchronized { operations.size }

  def drain(): Seq[ProfilerOperationMessage] = synchronized {
    val result = operations.toList
    operations.clear()
    result
  }
}
