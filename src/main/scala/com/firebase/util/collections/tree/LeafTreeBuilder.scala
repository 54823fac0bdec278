package com.firebase.util.collections.tree

import com.firebase.util.collections.Builder2
import com.firebase.util.collections.map.{FbMapBuilder, NonEmptyFbMap}
import com.firebase.util.collections.path.Path

import scala.annotation.tailrec

/**
 * Example: adding ["a","b"] -> 1 and then ["a"] -> 2 leaves "a" as Leaf(2) and drops the subtree
 * under it.
 */
object LeafTreeBuilder {

  /**
   * A mutable builder of [[LeafTree]] instances, fed with path/value pairs.
   */
  trait Mutable[T] extends Builder2[Path, T, LeafTree[T]]

  object Unsized {
    sealed trait MutNode[T] {
      def result: LeafTree.Node[T]
    }

    case class Leaf[T](value: T) extends MutNode[T] {
      override final def result: LeafTree.Node[T] = LeafTree.Leaf(value)
    }

    case class Parent[T](children: FbMapBuilder[String, MutNode[T]]) extends MutNode[T] {
      override final def result: LeafTree.Node[T] =
        // A Parent is only created just before a child is added into it, so children is never
        // empty here; the check turns any violation into an AssertionError.
        LeafTree.Parent(NonEmptyFbMap.check(children.mapResult((_, child) => child.result))
          .getOrElse(throw new AssertionError("An instance of LeafTreeBuilder.Builder.Parent must not be empty!")))
    }
  }

  /**
   * A mutable builder that constructs a [[LeafTree]] out of path/value pairs.
   */
  class Unsized[T] extends Mutable[T] {
    private[this] var underlying: Option[Unsized.MutNode[T]] = None

    override def clear(): Unit = { underlying = None }

    override def +=(path: Path, value: T): Unsized.this.type = {
      import Unsized._

      // Walks down to the parent of the target path, creating missing (or replacing non-parent) nodes
      @tailrec
      def helper(pathHead: String, pathTail: List[String], parent: FbMapBuilder[String, MutNode[T]]) {
        // A non-empty tail means pathHead names an intermediate node, not the target.
        if (pathTail.nonEmpty) {
          val child = parent.get(pathHead) match {
            // An existing Parent is reused with its other children kept; a Leaf or a missing entry
            // is replaced by a fresh empty Parent.
            case Some(p @ Parent(children)) =>
              p
            case _ =>
              val empty = new Parent(new FbMapBuilder[String, MutNode[T]]()(Ordering.String))
              parent += (pathHead, empty)
              empty
          }
          // Prefer recursive call in tail position so that scalac can make it a while loop
          helper(pathTail.head, pathTail.tail, child.children)
        } else {
          // replace-or-add
          parent += (pathHead, Leaf(value))
        }
      }

      path match {
        // An empty path replaces the whole tree with one leaf, dropping everything added before.
        case Nil =>
          // Blow away the root, set the value to this.
          underlying = Some(Leaf(value))
        case head :: tail =>
          val top = underlying match {
            // A root Leaf left by an earlier empty-path add is discarded once a deeper path is
            // added.
            case Some(p @ Parent(children)) => p
            case _ =>
              val empty = Parent(new FbMapBuilder[String, MutNode[T]]()(Ordering.String))
              underlying = Some(empty)
              empty
          }

          helper(head, tail, top.children)
      }

      this
    }

    override def result(): LeafTree[T] = underlying match {
      // Nothing added yet gives the empty tree.
      case None =>
        LeafTree.empty
      case Some(mutNode) =>
        LeafTree.Rooted(mutNode.result)
    }
  }

}
