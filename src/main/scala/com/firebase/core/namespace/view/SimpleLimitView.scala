/*
 * Keeps a bounded window of the children that sort last under a query's index, holding at most
 * `limit` of them and skipping the priority entry, and turns incoming writes into renderable
 * updates for that window. The window is computed from the initial data at construction and held
 * in the mutable `limitedData`, which every update path reads and then replaces. A write at the
 * view root forces a full recalculation. A write below one child either updates that child in
 * place, admits it by evicting the lowest-sorted child, or drops it and refills the window from
 * the complete data.
 */
package com.firebase.core.namespace.view

import com.firebase.util.collections.path.Path
import com.firebase.util.collections.path.Priority
import com.firebase.util.data.DataSnapshotNode
import com.firebase.util.data.IndexDefinition
import com.firebase.util.data.NamedSnapshot
import com.firebase.util.data.Query
import com.firebase.util.data.RenderableSnapshot
import com.firebase.util.data.SnapshotChildren
import com.firebase.util.data.SnapshotChildrenNode
import com.firebase.util.data.SnapshotMergeRenderable
import com.firebase.util.data.SparseSnapshotTree
import com.firebase.util.data.fromStr
import com.firebase.core.stats.NamespaceStats

class SimpleLimitView(override val nsStats: NamespaceStats, override val viewSpec: ViewSpec, limitQuery: Query[_], initialData: DataSnapshotNode) extends View {

  type InitialUpdateType = SnapshotMergeRenderable
  override protected val index: IndexDefinition[_] = limitQuery.index

  private[this] val empty = SnapshotChildren.Empty indexBy index
  /**
   * `limitQuery.limit.get` throws if the query carries no limit, and the assertion rejects zero or
   * negative limits, so later code can rely on at least one slot.
   */
  val limit = {
    val lim = limitQuery.limit.get
    assert(lim > 0)
    lim
  }
  var limitedData: SnapshotChildren = recalculateLimitedData(requireIndex(initialData))

  /**
   * The argument is ignored; the initial update is the merge of the window computed from
   * `initialData` at construction.
   */
  def processInitialData(fakeData: DataSnapshotNode): InitialUpdateType = renderInitialUpdate

  private[this] def renderInitialUpdate: InitialUpdateType = RenderableSnapshot forMerge limitedData

  def processDataUpdate(fullPath: Path,
                        relativePath: Path,
                        newData: SparseSnapshotTree,
                        completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    val indexedCompleteData = requireIndex(completeData)
    // An empty relative path means the write replaces the whole view location.
    if (relativePath == Nil) processOverwrite(newData, indexedCompleteData)
    else processChildUpdate(relativePath, newData, indexedCompleteData)
  }

  private def processOverwrite(newData: SparseSnapshotTree,
                               completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    // Later entries for the same name replace earlier ones, so children still in the window after
    // recalculation override the entries gathered first.
    var childMap: Map[String, SparseSnapshotTree] = Map()

    // Delete any children that we no longer have
    newData.value match {
      // For a full snapshot, each child currently in the window gets an entry from the new
      // snapshot, so a child missing from it is sent as its empty lookup result.
      case Left(snap)  =>
        limitedData.foreach(index, {
          case NamedSnapshot(child, _) =>
            childMap += child -> SparseSnapshotTree(snap get child)
        })
      // For a sparse write, only paths under children already in the window are forwarded; any
      // other child is handled by the recalculation below.
      case Right(_) =>
        newData foreach { (path, node) =>
          val existing = limitedData get path.head
          if (existing.isDefined) {
            // We only care about a server update if it's an existing child.
            childMap += path.head -> (SparseSnapshotTree fromPath (path.tail, node))
          }
        }
    }

    // Recalculate the top limit items for this view from what we've cached. Add every child
    // that is now in the view to the children set.
    limitedData = recalculateLimitedData(completeData)
    limitedData.foreach(index, {
      case NamedSnapshot(child, node) =>
        childMap += child -> SparseSnapshotTree(node)
    })

    Some((viewPath, RenderableSnapshot forMerge childMap))
  }

  private def processChildUpdate(relativePath: Path,
                                 newData: SparseSnapshotTree,
                                 completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    val childName = relativePath.head
    val childExistsInLimit = (limitedData get childName).nonEmpty
    val newChild = completeData get childName
    if (childExistsInLimit) {
      processInViewChildChange(newChild, childName, relativePath, newData, completeData)
    } else {
      if (shouldBeInView(childName, newChild, completeData, isNew = true)) {
        processNewChildInView(childName, newChild)
      } else {
        None
      }
    }
  }

  private def processNewChildInView(childName: String, newChild: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    // When full, the child that sorts first, the window's lowest, makes room; with limit 2 and
    // window {b, c}, admitting d drops b.
    if (limitedData.size >= limit) {
      assert(limitedData.size == limit)
      val name = limitedData.iterator(index).next().name
      limitedData = limitedData remove name
    }
    limitedData = limitedData put (childName, newChild)
    val update = SnapshotChildren(childName, newChild)
    Some((viewPath, RenderableSnapshot forMerge update))
  }

  private def processInViewChildChange(newChild: DataSnapshotNode,
                                       childName: String,
                                       relativePath: Path,
                                       newData: SparseSnapshotTree,
                                       completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    // A deleted child, or one that now sorts below the window, leaves it; the window is then
    // topped up from the complete data, and both the new members and the pushed-down write go out
    // in one merge.
    if (newChild.isEmpty || !shouldBeInView(childName, newChild, completeData, isNew = false)) {
      limitedData = limitedData remove childName
      var update: Map[String, SparseSnapshotTree] = Map()
      refillLimitedData(completeData) foreach {
        case NamedSnapshot(name, node) =>
          update += name -> (SparseSnapshotTree(node))
      }
      newData pushDown relativePath foreach { (deepPath, node) =>
        update += deepPath.head -> (SparseSnapshotTree fromPath (deepPath.tail, node))
      }
      Some((viewPath, RenderableSnapshot forMerge update))
    } else {
      // The child stays, so its stored copy is refreshed and only the original write is forwarded
      // at its full path below the view.
      limitedData = limitedData put (childName, newChild)
      Some((viewPath ::: relativePath, RenderableSnapshot any newData))
    }
  }

  /**
   * Walks children from the highest-sorted down, skips the priority entry and keeps the first
   * `limit`; anything that is not a children node yields the empty indexed set.
   */
  private def recalculateLimitedData(completeData: DataSnapshotNode): SnapshotChildren = {
    completeData match {
      case node: SnapshotChildrenNode =>
        val builder = SnapshotChildren newBuilder index
        node.children.reverseIterator(index) filterNot { _.name == Priority } take limit foreach (builder+=)
        builder.result
      case _ => empty
    }
  }

  /**
   * Treats candidates at positions below the current window size as already held, so only later
   * positions are added. With limit 3, a window of 2 and three candidates, only index 2 is added;
   * with two candidates the range 2 to 1 is empty. Updates are prepended, so they come back in
   * reverse order.
   */
  private def refillLimitedData(completeData: DataSnapshotNode): List[NamedSnapshot] = {
    val indexedCompleteData = requireIndex(completeData)
    indexedCompleteData match {
      case node: SnapshotChildrenNode =>
        var (updates, newLimitedChildren) = (List[NamedSnapshot](), limitedData)
        val newLimitData = (node.children.reverseIterator(index) filterNot { _.name == Priority } take limit).toArray
        val (start, end) = (limitedData.size, newLimitData.length - 1)
        for (i <- start to end) {
          val nodeWrapper = newLimitData(i)
          newLimitedChildren = newLimitedChildren put (nodeWrapper.name, nodeWrapper.data)
          updates +:= nodeWrapper
        }
        limitedData = requireIndex(newLimitedChildren)
        updates
      case _ => List()
    }
  }

  // Calculations should *always* produce indexed data
  private[this] def requireIndex(children: SnapshotChildren): SnapshotChildren = {
    if (!(children isIndexed index)) {
      error(s"Calculated unindexed data for view ${ viewSpec }", new IllegalStateException())
      children indexBy index
    } else {
      children
    }
  }

  private def shouldBeInView(name: String,
                             node: DataSnapshotNode,
                             completeData: DataSnapshotNode,
                             isNew: Boolean): Boolean = {
    val newChild = NamedSnapshot(fromStr(name), node)
    // Free room admits anything, and sorting at or after the window's lowest member admits it;
    // otherwise a new child is rejected.
    if (limitedData.size < limit) {
      // Nothing but room for this child
      true
    } else if ((index compare(limitedData firstChild index, newChild)) <= 0) {
      // This child sorts at or after the first child, so it's in the view.
      true
    } else if (isNew) {
      // A new child that is outside the view
      false
    } else completeData match {
      // An existing child is compared against the lowest of the top `limit` children in the
      // complete data, which already holds its new value; non-children data counts as in view.
      case dataNode: SnapshotChildrenNode =>
        val view = dataNode.children.reverseIterator(index) take limit
        assert(view.nonEmpty, "If nothing else, newChild should be here.")
        (index compare (view.toSeq.last, newChild)) <= 0
      case _ => true
    }
  }

}
