package com.firebase.core.namespace.access

import com.firebase.core.namespace.view.ViewSpec
import com.firebase.core.namespace.{ListenSpec, SecurityListenerClient}
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{ReadContext, RequestContext}

/**
  * A listen registers itself as a security listener on the paths that its rule evaluation depended on,
  * and notifies its handler when one of those paths changes.
  */
private[access] class Listen(val listenSpec: ListenSpec, depPathChangedHandler: DependentPathChangedHandler)
  extends SecurityListenerClient {

  /**
   * Holds exactly the paths registered with the namespace, so later removals match earlier
   * additions.
   */
  var mDependentPaths = List[Path]()

  /**
    * Reset the paths that the Listen is currently listening to.
    *
    * @param nsAccessor The accessor
    * @param newDependentPaths The list of dep paths that can cause an auth change
    */
  def watchDependentPaths(nsAccessor: PersistentNamespaceAccessor,
                          newDependentPaths: List[Path]) {
    // List equality depends on order, so the same paths in a new order still cause
    // re-registration.
    if (newDependentPaths != mDependentPaths) {
      // Old paths are removed before new ones are added, so a path in both lists ends up
      // registered.
      mDependentPaths.foreach(path => nsAccessor.namespace.removeSecurityListener(path, this))
      mDependentPaths = newDependentPaths
      mDependentPaths.foreach(path => nsAccessor.namespace.addSecurityListener(path, this))
    }
  }

  override def onChange(path: Path, requestContext: RequestContext)(implicit rctx: ReadContext): Option[ViewSpec] = {
    // The changed path is not passed on; the handler decides the result.
    depPathChangedHandler.onDependentPathChanged(this, requestContext)
  }
}

trait DependentPathChangedHandler {
  def onDependentPathChanged(listen: Listen, requestContext: RequestContext)(implicit rctx: ReadContext): Option[ViewSpec]
}
