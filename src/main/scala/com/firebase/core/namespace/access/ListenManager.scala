/*
 * Keeps, per ListenSpec, the Listens that clients have opened, and starts or stops the namespace
 * listen on the first add and the last remove. addListen checks read access and gets the data
 * paths the rules depend on, then registers a Listen that watches those paths. When a watched path
 * changes, onDependentPathChanged rechecks access. A listen that is still allowed gets its watched
 * paths refreshed. A denied listen is removed and the client is told it was revoked.
 */
package com.firebase.core.namespace.access

import com.firebase.core.namespace._
import com.firebase.core.namespace.view.{ListenerClient, ViewSpec}
import com.firebase.core.namespace.rules.util.{ReadAllowed, ReadDenied}
import com.firebase.util.misc.Protocol
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{ReadContext, RequestContext}
import com.firebase.util.result.Result

import scala.collection.mutable

private[access] class ListenManager(mNsAccessor: PersistentNamespaceAccessor, mListenerClient: ListenerClient)
  extends DependentPathChangedHandler {
  /**
   * Entries are never stored with an empty list, and the newest Listen sits at the head.
   */
  val mListenMap: mutable.HashMap[ListenSpec, List[Listen]] = new mutable.HashMap[ListenSpec, List[Listen]]

  private[access] def addListen(listenSpec: ListenSpec, requestContext: RequestContext)(implicit rctx: ReadContext):
  Result[OperationFailure, ListenResult] = mNsAccessor.verifyCanRead(listenSpec.path, requestContext, listenSpec.query)
    .map((dependentPaths: List[Path]) => {
        // The lookup happens before startListening, so its emptiness tells the namespace whether
        // this is the first listen on the spec.
        val maybeListenList: Option[List[Listen]] = mListenMap.get(listenSpec)
        (dependentPaths, maybeListenList)
      })
    .flatMap {
      case (dependentPaths, maybeListenList)=>
        mNsAccessor.namespace.startListening(listenSpec,
          mListenerClient,
          mNsAccessor.querySettings(listenSpec),
          maybeListenList.isEmpty)
          .map(listenResult => {
            val listen: Listen = new Listen(listenSpec, this)
            listen.watchDependentPaths(mNsAccessor, dependentPaths)
            maybeListenList match {
              // The new Listen is prepended, so the list length counts the adds still open for
              // this spec.
              case Some(listenList) => mListenMap.put(listenSpec, listen :: listenList)
              case None => mListenMap.put(listenSpec, listen :: Nil)
            }
            listenResult
          })
    }

  /**
   * Only the head Listen is dropped. For example, two adds give a list of two. The first remove
   * leaves one and returns DoNotRemoveView. The second removes the entry and returns whatever
   * stopListening gives.
   */
  def removeListen(listenSpec: ListenSpec, pendingTime: Option[Long], protocol: Protocol):
  UnListenResult = {
    mListenMap.get(listenSpec) match {
      case None =>
        DoNotRemoveView
      case Some(listenList) =>
        listenList match {
          case Nil =>
            throw new AssertionError("If a ListenSpec exists, it should have listeners")
          case listen :: Nil =>
            // An empty path list clears the Listen's watches, so later changes no longer reach
            // onDependentPathChanged.
            listen.watchDependentPaths(mNsAccessor, List())
            mListenMap.remove(listenSpec)
            mNsAccessor.namespace.stopListening(listenSpec,
              mListenerClient,
              pendingTime,
              mNsAccessor.currentCredentials,
              protocol)
          case listen :: listenList =>
            listen.watchDependentPaths(mNsAccessor, List())
            mListenMap.put(listenSpec, listenList)
            DoNotRemoveView

        }
    }
  }

  def removeAllListens(protocol: Protocol): RemovedListenPoints = {
    // stopListening runs once per spec, however many Listens it holds, after every Listen's
    // watches are cleared.
    val results: mutable.Map[ListenSpec, UnListenResult] = mListenMap.map { case (viewSpec, listenList) =>
      listenList.foreach(l => l.watchDependentPaths(mNsAccessor, Nil))
      (viewSpec, mNsAccessor.namespace.stopListening(viewSpec,
        mListenerClient,
        None,
        mNsAccessor.currentCredentials,
        protocol))
    }
    mListenMap.clear()
    // Only specs whose view must be torn down are returned.
    results.values.collect { case ViewNeedsRemove(viewSpec) => viewSpec }.toList
  }

  private[namespace] def reevaluateAllListens(requestContext: RequestContext)(implicit rctx: ReadContext): RemovedListenPoints = {
    // Gathers the view specs from every denied Listen across all entries.
    mListenMap.foldLeft(List[ViewSpec]()) { case (accum, (listenSpec, listenList)) =>
      val result: List[Option[ViewSpec]] = listenList.map(reevaluateListen(_, requestContext))
      result.foldLeft(accum)((innerAccum: List[ViewSpec], maybeSpec: Option[ViewSpec]) => {
        maybeSpec.fold(innerAccum)((spec: ViewSpec) => spec :: innerAccum)
      })
    }
  }

  private def reevaluateListen(listen: Listen, requestContext: RequestContext)(implicit rctx: ReadContext): Option[ViewSpec] = {
    mNsAccessor.canRead(listen.listenSpec.path, requestContext, listen.listenSpec.query) match {
      case ReadAllowed(dependentDataPaths) =>
        // XXX Want this?
        // XXX Will we ever accidentally reinstate listens that were removed due to canReads?
        listen.watchDependentPaths(mNsAccessor, dependentDataPaths)
        None
      case ReadDenied(_) =>
        // A denial runs the same path as a client remove, so the namespace listen stops once the
        // last Listen on the spec goes.
        val listenResult: UnListenResult = removeListen(listen.listenSpec, None, requestContext.protocol)
        mListenerClient.onListenRevoked(listen.listenSpec)
        listenResult match {
          case ViewNeedsRemove(viewSpec) => Some(viewSpec)
          case DoNotRemoveView => None
        }
    }
  }

  /**
   * Called for a Listen whose watched data path changed; it rechecks read access.
   */
  override def onDependentPathChanged(listen: Listen, requestContext: RequestContext)(implicit rctx: ReadContext): Option[ViewSpec] = {
    reevaluateListen(listen, requestContext)
  }
}
