/*
 * Keeps one TermInfo per namespace string in memory, in a mutable hash map guarded by the
 * instance's lock. initTerm stores the constructor's default, readTerm fails with
 * UninitializedTermInfo until then, and swapTerm replaces a value only when the stored one equals
 * the expected one. The companion builds that default from a replica set.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.persistence.backend.fbkv.FbkvConstants._
import com.firebase.core.persistence.backend.fbkv._

import scala.collection.mutable.{ HashMap, Map => MutableMap }
import scala.concurrent.Future

class DummyTermStore(default: TermInfo) extends TermStore {

  private val map: MutableMap[String, TermInfo] = new HashMap[String, TermInfo]()

  override def readTerm(ns: String): Future[TermInfo] = {
    synchronized {
      map.get(ns) match {
        case Some(t) => Future.successful(t)
        case None => Future.failed(UninitializedTermInfo)
      }
    }
  }

  override def swapTerm(ns: String, expectedTermInfo: TermInfo, newTermInfo: TermInfo): Future[Unit] = {
    synchronized {
      val currentValue = map.get(ns)
      // Option.contains is false for an absent entry, so a swap before initTerm always fails.
      if (currentValue contains expectedTermInfo) {
        map(ns) = newTermInfo
        Future.unit
      } else {
        Future.failed(new Exception(s"expected $expectedTermInfo, actual is $currentValue"))
      }
    }
  }

  override def initTerm(ns: String): Future[TermInfo] = {
    synchronized {
      map(ns) = default
    }
    Future.successful(default)
  }
}

object DummyTermStore {
  def apply(replicas: Set[FbkvNode]): DummyTermStore = {
    // Sorting by address string makes the kept nreplicas nodes independent of the Set's iteration
    // order.
    val nodes = replicas.toSeq.sortBy(fbkvNode => FbkvNode.fbkvNodeToAddressString(fbkvNode)).take(nreplicas)
    // Term 0, LogId.Nil, and every kept node marked Voting.
    val initial = TermInfo(0L, LogId.Nil, nodes.map(_ -> ReplicaState.Voting).toMap)
    new DummyTermStore(initial)
  }
}
