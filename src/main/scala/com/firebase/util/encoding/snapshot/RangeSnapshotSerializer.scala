/*
 * Sends back only the snapshot data for ranges whose client-supplied hash differs from the
 * server's. A put is first turned into a RangeNode tree. The tree is then cut, range by range, at
 * each range's right post. Each piece is hashed and compared with the client's hash for that
 * range, and every mismatching piece is written as JSON together with its start and end paths.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.firebase.util.collections.path.Path
import com.firebase.util.data._

object RangeSnapshotSerializer {

  /**
   * Tree that can be cut along key paths without copying whole snapshots up front; complete
   * children stay wrapped until a split has to look inside them.
   */
  sealed trait RangeNode

  case object EmptyRangeNode extends RangeNode

  case class Leaf(value: SnapshotLeafNode[_]) extends RangeNode

  /**
   * Keys are expected in ascending order, because splitAt cuts this list with span.
   */
  case class SplitNode(entries: List[(String, RangeNode)]) extends RangeNode

  case class CompleteChildrenNode(children: SnapshotChildrenNode) extends RangeNode

  private def fromRenderablePut(renderablePut: PutRenderable): RangeNode = {
    renderablePut match {
      case snapshotPutRenderable: SnapshotPutRenderable => {
        snapshotPutRenderable.data match {
          case SnapshotNullNode => EmptyRangeNode
          case complete: SnapshotChildrenNode => CompleteChildrenNode(complete)
          case leaf: SnapshotLeafNode[_] => Leaf(leaf)
        }
      }
      case constraintRenderable: RenderConstraintRenderable => {
        // Sorted by name so that later cuts in splitAt, which walk the list left to right, see
        // keys in order.
        val children = constraintRenderable.childList.sortBy(_.name).map { case namedSnapshot =>
          (namedSnapshot.name, snapToKeySpaceEntry(namedSnapshot.data))
        }
        SplitNode(children)
      }
    }
  }

  private def snapToKeySpaceEntry(snap: DataSnapshotNode): RangeNode = {
    snap match {
      case complete: SnapshotChildrenNode => CompleteChildrenNode(complete)
      case leaf: SnapshotLeafNode[_] => Leaf(leaf)
      case SnapshotNullNode => EmptyRangeNode
    }
  }

  /**
   * Returns (everything strictly before the post, the post and everything after it); None stands
   * for an empty side. Example: children a, b, c with post b/x gives left a plus b's part before
   * x, and right b's part from x onward plus c.
   */
  private def splitAt(rangeNode: RangeNode, inclusiveRightPost: Path): (Option[RangeNode], Option[RangeNode]) = {
    def splitIterable(children: List[(String, RangeNode)]): (Option[RangeNode], Option[RangeNode]) = {
      if (inclusiveRightPost.isEmpty) {
        // an empty post puts all children on the right side
        (None, Some(SplitNode(children)))
      } else {
        // span stops at the first key not below the post's head, so left holds exactly the keys
        // smaller than it.
        val (left, right) = children.span { case (key, entry) => SnapshotChildren.nameOrdering.compare(fromStr(key), fromStr(inclusiveRightPost.head)) < 0 }
        val (leftList, rightList) = right.headOption match {
          case Some((key, entry)) if SnapshotChildren.nameOrdering.compare(fromStr(key), fromStr(inclusiveRightPost.head)) == 0 => {
            // the child at the post is split recursively along the rest of the path
            val (splitLeft, splitRight) = splitAt(entry, inclusiveRightPost.tail)
            (left ++ splitLeft.map((key, _)).toList, splitRight.map((key, _)).toList ++ right.tail)
          }
          case Some(_) => {
            assert(SnapshotChildren.nameOrdering.compare(fromStr(right.head._1), fromStr(inclusiveRightPost.head)) > 0)
            (left, right)
          }
          case None => (left, right)
        }
        val leftResult = if (leftList.isEmpty) None else Some(SplitNode(leftList))
        val rightResult = if (rightList.isEmpty) None else Some(SplitNode(rightList))
        (leftResult, rightResult)
      }
    }

    rangeNode match {
      case EmptyRangeNode => (None, None)
      // A leaf has no keys to cut, so it counts as lying wholly before any non-empty post.
      case leaf: Leaf => (Some(leaf), None)
      // Complete children are expanded into entries only here, when a cut actually has to pass
      // through them.
      case CompleteChildrenNode(children) => splitIterable(children.byKey.iterator.map { case (key, child) => (key, snapToKeySpaceEntry(child)) }.toList)
      case SplitNode(entries) => splitIterable(entries)
    }
  }

  private def splitInRanges(renderablePut: PutRenderable, ranges: List[HashRange]): List[RangeNode] = {
    // Holds whatever previous ranges have not yet claimed; each iteration cuts off its own left
    // part and keeps the rest.
    var remaining: RangeNode = fromRenderablePut(renderablePut)
    for (range <- ranges) yield {
      val (left, right): (Option[RangeNode], Option[RangeNode]) = range.rightPost match {
        case Some(post) => splitAt(remaining, post)
        // A range with no right post is open-ended and takes everything that remains.
        case None => (Some(remaining), None)
      }
      remaining = right.getOrElse(EmptyRangeNode)
      left.getOrElse(EmptyRangeNode)
    }
  }

  private def calculateMismatchingRangeHashes(rangeRenderable: RangeRenderable): List[(HashRange, RangeNode)] = {
    val compoundHash = rangeRenderable.compoundHash
    val serverRanges = splitInRanges(rangeRenderable.putRenderable, compoundHash.hashesWithRanges.map(_._2))
    val clientRanges = compoundHash.hashesWithRanges.map(_.swap)

    // Server pieces and client ranges line up by position, since splitInRanges yields one node per
    // range in the same order.
    serverRanges.zip(clientRanges).flatMap {
      // An empty server piece only matches a client hash that is also empty; otherwise the client
      // gets an empty object for that range.
      case (EmptyRangeNode, (clientRange, clientHash)) => {
        if (clientHash.isEmpty) {
          None
        } else {
          Some(clientRange, EmptyRangeNode)
        }
      }
      case (serverRangeNode, (clientRange, clientHash)) => {
        // Non-empty pieces are hashed the same way the client hashed its range, so equal strings
        // mean equal data.
        val serverHash = HashHelpers.hashForRange(serverRangeNode, snapToKeySpaceEntry)
        if (serverHash == clientHash) {
          None
        } else {
          Some(clientRange, serverRangeNode)
        }
      }
    }
  }

  private def serializeRangeNode(rangeNode: RangeNode, jgen: JsonGenerator, provider: SerializerProvider) {
    rangeNode match {
      // Empty data is written as {} so that the "m" field is always present.
      case EmptyRangeNode => {
        jgen.writeStartObject()
        jgen.writeEndObject()
      }
      case Leaf(leafValue) => provider.defaultSerializeValue(leafValue, jgen)
      case CompleteChildrenNode(children) => provider.defaultSerializeValue(children, jgen)
      case SplitNode(entryList) => {
        jgen.writeStartObject()
        for ((key, entry) <- entryList) {
          jgen.writeFieldName(key)
          serializeRangeNode(entry, jgen, provider)
        }
        jgen.writeEndObject()
      }
    }
  }

  def serializeRenderRange(rangeRenderable: RangeRenderable, jgen: JsonGenerator, provider: SerializerProvider) {
    val mismatchingRanges = calculateMismatchingRangeHashes(rangeRenderable)

    jgen.writeStartArray()
    for ((range, rangeNode) <- mismatchingRanges) {
      jgen.writeStartObject()
      // Open-ended ranges leave out "s" or "e"; path segments are joined with "/".
      for (start <- range.leftPost) {
        jgen.writeStringField("s", start.mkString("/"))
      }
      for (end <- range.rightPost) {
        jgen.writeStringField("e", end.mkString("/"))
      }

      jgen.writeFieldName("m")
      serializeRangeNode(rangeNode, jgen, provider)
      jgen.writeEndObject()
    }
    jgen.writeEndArray()
  }
}
