/*
 * A data message that reads one path with an optional query, which defaults to None; its stats are
 * counted under MessageNames.Get.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path
import com.firebase.util.data.Query

case class Get(override val path:Path, query:Option[Query[_]] = None) extends DataMessage with WireProtocolMessage
with ParallelRead with Read with Suspendable
{
  override val name = "get"
  override def statName = MessageNames.Get
}
