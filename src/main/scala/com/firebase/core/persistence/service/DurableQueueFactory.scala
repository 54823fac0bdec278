/*
 * Creates a typed DurableQueue, taking the element serializers implicitly.
 */
package com.firebase.core.persistence.service

abstract class DurableQueueFactory {
  def create[T]()(implicit serializers: DurableSerializers[T]): DurableQueue[T]
}
