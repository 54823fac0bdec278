/*
 * A DataPersistenceLayer with an implicit OnDisconnectMap, taking write operations by name so the
 * implementation decides when they start.
 */
package com.firebase.core.persistence.data

import com.firebase.core.namespace.OnDisconnectMap

import scala.concurrent.{ExecutionContext, Future}

trait BatchingDataPersistenceLayer extends DataPersistenceLayer {
  implicit val onDisconnectMap: OnDisconnectMap
  def batchWriteOperations[T](operations: => Future[T])(implicit ec: ExecutionContext): Future[T]
}
