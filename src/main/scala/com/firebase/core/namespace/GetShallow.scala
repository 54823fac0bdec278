/*
 * A data read of a path that, unlike Get, must be given a KeysQuery; its stats go under
 * MessageNames.ShallowGet.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path
import com.firebase.util.data.KeysQuery

case class GetShallow(override val path:Path, query:KeysQuery) extends DataMessage with WireProtocolMessage with ParallelRead with Read {
  override val name = "get_shallow"
  override def statName = MessageNames.ShallowGet
}
