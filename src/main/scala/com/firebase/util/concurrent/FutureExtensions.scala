package com.firebase.util.concurrent

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Extra combinators for a Future.
 */
case class FutureExtensions[T](future: Future[T]) {

  /**
   * Maps the outcome, success or failure, to a new outcome.
   */
  def transformTry[S](f: Try[T] => Try[S])(implicit ctx: ExecutionContext): Future[S] = future.transform(f)
}
