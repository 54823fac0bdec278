/*
 * Keeps a cache of the children of the view's data that lie between the query's start and end
 * bounds under the view's index, and turns data changes into updates to send. The cache is filled
 * at construction, rendered whole as a put by processInitialData, and edited or rebuilt by
 * processDataUpdate. A changed child is reported if it was cached with nonempty data or lies in
 * range now; children newly entering the range are sent whole, while children already cached get
 * the sparse change as it came.
 */
package com.firebase.core.namespace.view

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.collections.path.{Path, Priority}
import com.firebase.util.data._

class UnlimitedRangeView(val viewSpec: ViewSpec,
                         query: Query[_],
                         initialData: DataSnapshotNode,
                         val nsStats: NamespaceStats) extends View {

  override type InitialUpdateType = RenderConstraintPutRenderable

  /**
   * Filled eagerly from initialData; every later update reads and edits this map, so it must match
   * the last data seen.
   */
  private[this] var cachedChildMap: Map[String, DataSnapshotNode] = completeDataToChildMap(initialData)

  private[this] def completeDataToChildMap(data: DataSnapshotNode): Map[String, DataSnapshotNode] = {
    val indexedData = requireIndex(data)
    indexedData match {
      case children: SnapshotChildrenNode => {
        // Iteration starts at startPost in index order; dropWhile removes the start entry when the
        // bound is exclusive, and takeWhile stops at the first child past the end, relying on that
        // ordering.
        val builder = Map.newBuilder[String, DataSnapshotNode]
        // Start and end bounds are applied here manually while iterating
        children.children.iteratorFrom(query.startPost, index).dropWhile(!isAfterStartPost(_)).takeWhile(isBeforeEndPost(_)).foreach {
          // The Priority entry is never treated as a child.
          case namedNode if namedNode.name != Priority =>
            builder += namedNode.name -> namedNode.data
          case _ => // Priority, skip it
        }
        builder.result()
      }
      // A non-children node, such as a leaf value, yields an empty cache.
      case _ => Map.empty[String, DataSnapshotNode]
    }
  }

  /**
   * The list follows the Map's iteration order, which need not match index order.
   */
  private[this] def renderChildMap: InitialUpdateType = new RenderConstraintPutRenderable(cachedChildMap.view.map { case (name, snap) => NamedSnapshot(name, snap) }.toList)

  /* Only call on namedSnaps corresponding to children directly in our children map! */
  private[this] def containsChild(child: NamedSnapshot): Boolean = {
    isAfterStartPost(child) && isBeforeEndPost(child)
  }

  private def isAfterStartPost(child: NamedSnapshot): Boolean = {
    // A child comparing equal to startPost passes only when the bound is inclusive.
    if (query.startBound.isInclusive) index.compare(query.startPost, child) <= 0
    else index.compare(query.startPost, child) < 0
  }

  private def isBeforeEndPost(child: NamedSnapshot): Boolean = {
    if (query.endBound.isInclusive) index.compare(query.endPost, child) >= 0
    else index.compare(query.endPost, child) > 0
  }

  private[this] def processSingleChildUpdate(fullPath: Path,
                                             newData: SparseSnapshotTree,
                                             toCheck: NamedSnapshot): Option[(Path, RenderableSnapshot)] = {
    // Example: a cached child moved out of range has alreadyExists true and inRange false, so it
    // is dropped from the cache but its sparse change is still forwarded.
    val alreadyExists = cachedChildMap.get(toCheck.name).exists(x => x.nonEmpty)
    val inRange = containsChild(toCheck)

    (alreadyExists || inRange) match {
      case false => None
      case true => {
        // Something has changed
        if (inRange && toCheck.data.nonEmpty) cachedChildMap += (toCheck.name -> toCheck.data) //add or update
        else cachedChildMap -= toCheck.name

        // A child not cached before but now in range is sent as a put of its full data at viewPath
        // plus its name, since the client never had it.
        if (alreadyExists) {
          //Still in our range, simple change
          Some(fullPath -> RenderableSnapshot.any(newData))
        } else {
          //Change is a PUT, not just a sparse tree change. Build the PUT
          Some((viewPath :+ toCheck.name) -> RenderableSnapshot.forPut(toCheck.data))
        }
      }
    }
  }

  override def processDataUpdate(fullPath: Path,
                                 relativePath: Path,
                                 newData: SparseSnapshotTree,
                                 completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    relativePath match {
      // An empty relative path means the change is at the view root; Left replaces the whole
      // value, while Right lists changes per child.
      case Nil => newData.value match {
        case Left(_) => {
          //Entire view being overridden
          Some(fullPath -> processOverwriteAndCache(completeData))
        }
        case Right(childMap) => {
          val accum = Map.newBuilder[String, SparseSnapshotTree]
          childMap.iterator foreach { case (name, sparseChange) =>
            // The child's full new data comes from completeData and is used for both the range
            // test and the cache.
            val child = NamedSnapshot(name, completeData.get(name))
            //TODO: extract common logic
            val alreadyExists = cachedChildMap.get(name).exists(x => x.nonEmpty)
            val inRange = containsChild(child)

            (alreadyExists || inRange) match {
              case false => ()
              case true => {
                // Something has changed
                if (inRange && child.data.nonEmpty) cachedChildMap += (name -> child.data) //add or update
                else cachedChildMap -= name
                if (alreadyExists) {
                  //Still in our range, simple change
                  accum += (name -> sparseChange)
                } else {
                  //Change is a PUT, not just a sparse tree change. Build the PUT
                  accum += (name -> SparseSnapshotTree(child.data))
                }
              }
            }
          }
          val updateChildMap = accum.result()
          // If no changed child touched the range, nothing is sent rather than an empty merge.
          if (updateChildMap.isEmpty) None
          else Some(viewPath -> RenderableSnapshot.forMerge(updateChildMap))
        }
      }
      // Only the first key is used; deeper changes are judged by the whole child's new data.
      case childKey :: _ => processSingleChildUpdate(fullPath, newData, NamedSnapshot(childKey, completeData.get(childKey)))
    }
  }

  override def processInitialData(fakeData: DataSnapshotNode): InitialUpdateType = {
    //Ignore the passed data, the view renders its own cache
    renderChildMap
  }

  private[this] def processOverwriteAndCache(data: DataSnapshotNode): RenderConstraintPutRenderable = {
    // The cache must be replaced before rendering, because renderChildMap reads it.
    this.cachedChildMap = completeDataToChildMap(data)
    //Entire view being overridden
    renderChildMap
  }

  /**
   * This index orders the range checks and is what requireIndex enforces.
   */
  override protected def index: IndexDefinition[_] = viewSpec.index

}
