package com.firebase.core.namespace.view

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.collections.path.{Path, Priority}
import com.firebase.util.data._

class LimitedRangeView(override val nsStats: NamespaceStats, override val viewSpec: SingleViewSpec, val limit: Int,
                       initialData: DataSnapshotNode) extends View {

  override type InitialUpdateType = PutRenderable

  private[this] val query = viewSpec.query
  private[this] val emptyCache = SnapshotChildren.Empty.indexBy(index)

  /**
   * Runs during construction, so query and emptyCache must be declared above it. Declared below,
   * processOverwrite would see them uninitialised.
   */
  private[this] var limitedData: SnapshotChildren = {
    processOverwrite(initialData)
  }

  // We expect the query to already carry this view's limit
  assert(query.limit.exists(_ == limit))

  private[this] def isLimitSatisified: Boolean = limitedData.size equals limit

  /**
   * @param fullPath Full path to the update operation
   * @param updatedChildName The child that is updated
   * @param newData The sparse snapshot tree that contains the update operation
   * @param maybeUnindexedIncompleteData The unindexed snapshot currently rooted at this view
   */
  private[this] def processSingleChildUpdate(fullPath: Path, updatedChildName: String, newData: SparseSnapshotTree,
                               maybeUnindexedIncompleteData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    val updatedChildNode = maybeUnindexedIncompleteData.get(updatedChildName)
    val updatedChild = NamedSnapshot(updatedChildName, updatedChildNode)

    if (isLimitSatisified) { // suppose limit N, current size N
      if (limitedData.get(updatedChildName).exists(_.nonEmpty)) { // we know about this child already...
        if (isChildInLimitedRange(updatedChild)) { // child still meets requisite criteria...
          limitedData = limitedData.put(updatedChildName, updatedChildNode) // update limited
          return Some(fullPath, RenderableSnapshot.any(newData)) // update is reportable
        } else {
          val indexedCompleteData = requireIndex(maybeUnindexedIncompleteData)
          val possibleRet = extractDifference(viewSpec.path, indexedCompleteData, Set(updatedChildName))
          // extractDifference has already rewritten limitedData, so this checks the refilled
          // window. If the child is still inside it, the raw update at fullPath is reported
          // instead of the computed difference.
          if (limitedData.get(updatedChildName).exists(_.nonEmpty)) {
            // This child left the limited range but is still in the window after the update.
            // Special case updating this one child.
            return Some(fullPath, RenderableSnapshot.any(newData)) // update is reportable
          }
          return possibleRet
        }
      } else {
        // We don't know this child, but we may learn about it
        if (isChildInLimitedRange(updatedChild)) { // it could get added to the window
          // With startRight the window is anchored at the right, so its first child is the one
          // pushed out. Otherwise the last child is. The edge is read before the put so the
          // newcomer is never evicted.
          val oldLast = if (query.startRight) firstChild else lastChild
          limitedData = limitedData.remove(oldLast.name).put(updatedChild.name, updatedChild.data)
          return Some(viewPath :+ updatedChild.name, RenderableSnapshot.forPut(updatedChild.data)) // thing that got added
        } else {
          return None // not reportable, ignore
        }
      }
    } else { // limit is N, current window size M < N
      if (limitedData.get(updatedChildName).exists(_.nonEmpty)) { // we know about this update
        // Below the limit, every in-range child stays. An empty node means the child was deleted.
        if (rangeContainsChild(updatedChild) && updatedChildNode.nonEmpty) {
          // fast render, update
          limitedData = limitedData.put(updatedChild.name, updatedChild.data)
        } else {
          // fast render, removal
          limitedData = limitedData.remove(updatedChild.name)
        }

        return Some(fullPath, RenderableSnapshot.any(newData)) // update is reportable
      } else { // we don't know about the child, but we may learn about it
        if (rangeContainsChild(updatedChild) && updatedChildNode.nonEmpty) {
          // add to window and fast render
          limitedData = limitedData.put(updatedChild.name, updatedChild.data)
          return Some(viewPath :+ updatedChild.name, RenderableSnapshot.forPut(updatedChild.data)) // thing that got added
        } else {
          return None // not reportable, ignore
        }
      }
    }
  }

  override def processDataUpdate(fullPath: Path, relativePath: Path, newData: SparseSnapshotTree,
                        maybeUnindexedIncompleteData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {

    // Case [A] : We have a single-key path, which needs to be handled specially
    relativePath match {
      case Nil => // done below
      // Only the first path segment is used, so a deep update is handled as a change to that
      // direct child.
      case updatedChildName :: _ => return processSingleChildUpdate(fullPath, updatedChildName, newData, maybeUnindexedIncompleteData)
    }

    // Case [B] : The update is rooted at this view
    newData.value match {
      case Left(_) =>
        // Total overwrite, recompute limit window.
        val indexedCompleteData = requireIndex(maybeUnindexedIncompleteData)
        limitedData = processOverwrite(indexedCompleteData)
        Some(fullPath, renderInitialData)
      case Right(childMap) =>
        // A one-key merge touches one child, so it takes the single-child path.
        if (childMap.size equals 1) { // Pretty much the same as case [A]
          return processSingleChildUpdate(fullPath, childMap.head._1, newData, maybeUnindexedIncompleteData)
        } else {
          val indexedMaybeIncompleteData = requireIndex(maybeUnindexedIncompleteData)
          return extractDifference(fullPath, indexedMaybeIncompleteData, childMap.keySet)
        }
    }

  }

  def firstChild = limitedData.firstChild(index)
  def lastChild = limitedData.lastChild(index)

  private[this] def rangeContainsChild(child: NamedSnapshot): Boolean = {
    isWithinDirectionalStart(child) && isWithinDirectionalEnd(child) && child.name != Priority
  }

  private[this] def isChildInLimitedRange(updatedChild: NamedSnapshot): Boolean = {
    // An empty window never admits a child here. Growing from empty goes through
    // rangeContainsChild or extractDifference instead.
    if (limitedData.isEmpty || updatedChild.data.isEmpty || updatedChild.name == Priority) return false

    val (lowerBound, upperBound) =
      // One bound is the current window edge and the other the query's post. With startRight, a
      // child must lie between the window's first child and query.endPost.
      if (query.startRight) (firstChild, query.endPost)
      else (query.startPost, lastChild)

    isAfterPost(updatedChild, lowerBound, query.startBound.isInclusive) &&
      isBeforePost(updatedChild, upperBound, query.endBound.isInclusive)
  }

  private def isAfterPost(child: NamedSnapshot, post: NamedSnapshot, isInclusive: Boolean): Boolean = isInclusive match {
    case true =>  index.compare(child, post) >= 0
    case false => index.compare(child, post) > 0
  }

  private def isBeforePost(child: NamedSnapshot, post: NamedSnapshot, isInclusive: Boolean): Boolean = isInclusive match {
    case true => index.compare(child, post) <= 0
    case false => index.compare(child, post) < 0
  }

  private[this] def isWithinDirectionalStart(child: NamedSnapshot): Boolean = {
    if (query.startRight) isBeforePost(child, query.directionalStartPost, query.directionalStartBound.isInclusive)
    else isAfterPost(child, query.directionalStartPost, query.directionalStartBound.isInclusive)
  }

  private[this] def isWithinDirectionalEnd(child: NamedSnapshot): Boolean = {
    if (query.startRight) isAfterPost(child, query.directionalEndPost, query.directionalEndBound.isInclusive)
    else isBeforePost(child, query.directionalEndPost, query.directionalEndBound.isInclusive)
  }

  def extractDifference(resultPath: Path, completeEnoughData: DataSnapshotNode,
                        changedChildren: Set[String]): Option[(Path, RenderableSnapshot)] = {

    val outputMapBuilder = Map.newBuilder[String, DataSnapshotNode]
    var mutatedWindow = limitedData

    // Iterates the window starting from the end that gets dropped first
    def removeIterator: Iterator[NamedSnapshot] =
      // A def, so each call iterates mutatedWindow as it is at that moment, not as it was when
      // declared.
      if (query.startRight) mutatedWindow.iterator(index) else mutatedWindow.reverseIterator(index)

    for (childName <- changedChildren) {

      val childData = completeEnoughData.get(childName)

      // Membership is tested against the window before this update, not mutatedWindow. A child
      // already put by an earlier iteration is therefore still judged by the old window.
      if (limitedData.get(childName).exists(_.nonEmpty)) {
        // We'll need to process this child
        outputMapBuilder += (childName -> childData)
        if (childData.isEmpty) mutatedWindow = mutatedWindow.remove(childName)
        else if (!isChildInLimitedRange(NamedSnapshot(childName, childData))) {
          // We need to remove this child
          mutatedWindow = mutatedWindow.remove(childName)
        } else mutatedWindow = mutatedWindow.put(childName, childData)
      } else if (childData.nonEmpty && isChildInLimitedRange(NamedSnapshot(childName, childData))) {
        mutatedWindow = mutatedWindow.put(childName, childData)
        outputMapBuilder += (childName -> childData)
      }
    }

    // Excess is dropped from the end removeIterator starts at. For limit 3 and a window of 5, the
    // 2 children at that end go.
    if (mutatedWindow.size > limit) {
      // The window grew past the limit. Remove the excess elements
      val removeN = mutatedWindow.size - limit;

      for (namedSnap <- removeIterator.take(removeN)) {
        mutatedWindow = mutatedWindow.remove(namedSnap.name)
      }

    } else if (mutatedWindow.size < limit) {
      // We need to find more elements from the complete data to add
      val needN = limit - mutatedWindow.size

      // With nothing in the window, the refill starts at the query's directional start. Otherwise
      // it continues past the window's far edge.
      val startingPointInData = if (mutatedWindow.isEmpty) {
        query.directionalStartPost
      } else {
        val startingChild = if (query.startRight) mutatedWindow.firstChild(index) else mutatedWindow.lastChild(index)
        index.calculatedNamedSnapshot(startingChild)
      }

      val indexedCompletedData = requireIndex(completeEnoughData)

      indexedCompletedData match {
        case node: SnapshotChildrenNode =>
          val bit = (if (query.startRight) node.children.reverseIteratorFrom(startingPointInData, index)
          else node.children.iteratorFrom(startingPointInData, index)).buffered

          // We might have just removed children and may be re-adding them... in which case we can have overlap
          if (!mutatedWindow.isEmpty && bit.hasNext) {
            if (bit.head.name == startingPointInData.name)
              bit.next()
          }

          // Priority entries are skipped, but the first child past the directional end stops the
          // refill. The window may stay below limit.
          for (item <- bit.filterNot(_.name == Priority).takeWhile(isWithinDirectionalEnd).take(needN)) {
            outputMapBuilder += (item.name  -> item.data)
            mutatedWindow = mutatedWindow.put(item.name, item.data)
          }
        // A non-children node has nothing to refill from, so the window stays short.
        case _ =>
      }
    }

    limitedData = mutatedWindow;
    // Prepending reverses iteration order, which Map does not define anyway.
    val nameSnapshots = outputMapBuilder.result.foldLeft(List[NamedSnapshot]())((prev, tuple) => NamedSnapshot(tuple._1, tuple._2) :: prev)
    // No change gives None. One change is a put at resultPath plus the child name. Several changes
    // are one merge at resultPath.
    if (nameSnapshots.isEmpty) None
    else if (nameSnapshots.size equals 1) {
      val singleChange = nameSnapshots.head;
      Some(resultPath :+ singleChange.name, RenderableSnapshot.forPut(singleChange.data))
    } else {
      Some(resultPath, RenderableSnapshot.forMerge(nameSnapshots))
    }

  }

  private[this] def computeWindow(data: DataSnapshotNode): SnapshotChildren = data match {
    case node: SnapshotChildrenNode =>
      // Capacity is the smaller of child count and limit. For example, 3 children with limit 10
      // gives 3.
      val snChBuilder = new FixedUniqueSnapshotChildrenBuilder(Math.min(node.byKey.size, limit))
      // Filtering before takeWhile means Priority entries and children before the start are
      // skipped rather than ending the scan.
      query.directionalIterator(node.children)
        .filter(item => item.name != Priority && isWithinDirectionalStart(item))
        .takeWhile(isWithinDirectionalEnd).take(limit)
        .foreach(item => snChBuilder += (item.name, item.data))
      snChBuilder.result().indexBy(index)
    case _ => emptyCache
  }

  private[this] def processOverwrite(data: DataSnapshotNode): SnapshotChildren = {
    requireIndex(data) match {
      case snCh: SnapshotChildrenNode => computeWindow(snCh)
      case _ => emptyCache
    }
  }

  private[this] def renderInitialData: InitialUpdateType = {
    // An empty window renders as a put of the null node.
    if (limitedData.isEmpty) RenderableSnapshot.forPut(SnapshotNullNode)
    else RenderableSnapshot.forPut(new SnapshotChildrenNode(limitedData))
  }

  /**
   * The argument is ignored; this renders the window held now.
   */
  override def processInitialData(fakeDataAndIgnored: DataSnapshotNode): InitialUpdateType = renderInitialData

  override protected def index: IndexDefinition[_] = viewSpec.index

}
