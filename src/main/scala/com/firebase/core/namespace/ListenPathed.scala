package com.firebase.core.namespace

/**
 * A read whose path is the path of the view it listens to.
 */
trait ListenPathed extends Read { this: NamespaceMessage =>
  protected def listenSpec: ListenSpec
  /**
   * A def, so it is read from the listen spec on every call and always matches the view's path.
   */
  override def path = listenSpec.viewSpec.path
}
