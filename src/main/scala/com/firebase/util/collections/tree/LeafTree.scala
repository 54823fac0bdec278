/*
 * Stores values only at the leaves of a persistent tree whose edges are string path segments. A
 * LeafTree is either Empty or Rooted around a Node. Rooted forwards each operation to its root and
 * turns Option results back into a LeafTree through fromOption. A Node is a Leaf holding a value
 * or a Parent with a non-empty map of named children, and trim removes parents left with no
 * children. Updates build new nodes along the path instead of changing existing ones. Skeleton
 * uses a sentinel value so the tree records only a set of paths, and the implicit writers render
 * trees for debugging.
 */
package com.firebase.util.collections.tree

import com.firebase.util.collections.map._
import com.firebase.util.data.DataSnapshotNode
import com.firebase.util.memory.MemorySize
import com.firebase.util.prettyprint.DebugWriter

import scala.collection.GenTraversableOnce

object LeafTree {

  private[LeafTree] sealed trait Empty[T] extends LeafTree[T] {
    def fold[S](ifEmpty: => S, ifNonEmpty: Node[T] => S): S = ifEmpty

    def isEmpty = true

    def leafPaths = Iterable.empty

    def leaves = Iterable.empty

    def getRootMostLeaf(path: List[String]): Option[(List[String], T)] = None

    def getSubtree(path: List[String]): LeafTree[T] = empty[T]

    def getLeaf(path: List[String]): Option[T] = None

    def map[S](f: T => S): LeafTree[S] = empty[S]

    def pushDown(path: List[String]) = empty[T]

    def leafCount = 0

    def trim(path: List[String]): LeafTree[T] = empty[T]

    /**
     * Because there is nothing to merge with, the result is just the node under the path; for
     * example, the path a::b gives Parent(a -> Parent(b -> tree)).
     */
    def setNode(path: List[String], tree: Node[T]) = Rooted(tree.pushDown(path))
  }

  sealed trait Node[T] {
    def getRootMostLeaf(path: List[String]): Option[(List[String], T)]

    def getSubtree(path: List[String]): Option[Node[T]]

    def getLeaf(path: List[String]): Option[T]

    def leafCount: Int

    def leafPaths: Iterable[List[String]] = new Iterable[List[String]] {
      override def iterator: Iterator[List[String]] = leafPathsIterator
    }

    def leaves: Iterable[(List[String], T)] = new Iterable[(List[String], T)] {
      override def iterator: Iterator[(List[String], T)] = leafIterator
    }

    def leafIterator: Iterator[(List[String], T)]

    def leafPathsIterator: Iterator[List[String]]

    def push(pathFragment: String): Node[T] = Parent(FbMap.single(pathFragment, this))

    /**
     * foldRight wraps the innermost segment first, so List("a","b") pushes "b" and then "a",
     * leaving this node at a/b. An empty path returns this node unchanged.
     */
    def pushDown(path: List[String]): Node[T] = path.foldRight(this) { (pathHead, acc) => acc.push(pathHead) }

    def setNode(path: List[String], node: Node[T]): Node[T]

    def trim(path: List[String]): Option[Node[T]]

    def map[S](f: T => S): Node[S]
  }

  sealed trait Leaf[T] extends Node[T] {
    val value: T

    def getLeaf(path: List[String]): Option[T] =
      if (path.isEmpty) Some(value) else None

    /**
     * A leaf reached at any depth of the query path is the first leaf on that path, so it answers
     * with an empty relative path however much of the path is left.
     */
    def getRootMostLeaf(path: List[String]): Option[(List[String], T)] =
      Some((Nil, value))

    def getSubtree(path: List[String]): Option[Node[T]] =
      if (path.isEmpty) Some(this) else None

    def leafCount = 1

    def leafIterator: Iterator[(List[String], T)] = Iterator.single((Nil, value))

    def leafPathsIterator: Iterator[List[String]] = Iterator.single(Nil)

    /**
     * A leaf has no children to keep, so the whole leaf is replaced by the new node, wrapped in
     * fresh parents for the rest of the path.
     */
    def setNode(path: List[String], node: Node[T]): Node[T] = node.pushDown(path)

    /**
     * An empty path removes the leaf itself. A longer path points below the leaf, where nothing
     * exists, so the leaf stays.
     */
    def trim(path: List[String]): Option[Node[T]] =
      if (path.isEmpty) None else Some(this)

    def map[S](f: T => S): Node[S] = Leaf(f(value))
  }

  object Leaf {
    def apply[T](value: T): Leaf[T] = ULeaf(value)
  }

  //noinspection EmptyParenMethodOverridenAsParameterless
  sealed trait Parent[T] extends Node[T] {
    val children: NonEmptyFbMap[String, Node[T]]

    def getLeaf(path: List[String]): Option[T] = path match {
      case Nil => None
      case pathHead :: pathTail => children.get(pathHead).flatMap(_.getLeaf(pathTail))

    }

    /**
     * An empty path stops at an interior node, which is not a leaf. For example, with a leaf at a,
     * the path a::b::c gives Some((a::Nil, value)).
     */
    def getRootMostLeaf(path: List[String]): Option[(List[String], T)] = path match {
      case Nil => None
      case pathHead :: pathTail => for {
        child <- children.get(pathHead)
        (subpath, value) <- child.getRootMostLeaf(pathTail)
      } yield (pathHead :: subpath, value)
    }

    def getSubtree(path: List[String]): Option[Node[T]] = path match {
      case Nil => Some(this)
      case pathHead :: pathTail => children.get(pathHead).flatMap(_.getSubtree(pathTail))
    }

    /**
     * Walks the whole subtree on every call, since no count is cached.
     */
    def leafCount: Int = children.valuesIterator.map(_.leafCount).sum

    /**
     * Lazily prefixes each child's relative leaf paths with that child's key, in the iteration
     * order of children.
     */
    def leafIterator: Iterator[(List[String], T)] = {
      for {
        (pathHead, child) <- children.iterator
        (pathTail, leaf) <- child.leafIterator
      } yield (pathHead :: pathTail, leaf)
    }

    def leafPathsIterator: Iterator[List[String]] = {
      for {
        (pathHead, child) <- children.iterator
        pathTail <- child.leafPathsIterator
      } yield pathHead :: pathTail
    }

    /**
     * An empty path replaces this whole subtree. Otherwise an existing child is updated
     * recursively, or a missing child is created as a single-child chain.
     */
    def setNode(path: List[String], node: Node[T]): Node[T] = path match {
      case Nil => node
      case pathHead :: pathTail =>
        val newChild = children.get(pathHead).map { child =>
          child.setNode(pathTail, node)
        }.getOrElse {
          node.pushDown(pathTail)
        }
        Parent(children.updated(pathHead, newChild))
    }

    /**
     * An empty path removes this whole node. A key that is not present leaves the tree unchanged.
     * If the removed child was the only child, the child's trimmed result is pushed back under its
     * key, and None lets this parent disappear too, so no Parent is left with empty children.
     */
    def trim(path: List[String]): Option[Node[T]] = path match {
      case Nil => None
      case pathHead :: pathTail =>
        children.checkedRemove(pathHead) match {
          case None => Some(this)
          case Some((child, otherChildren)) =>
            otherChildren match {
              case _: EmptyFbMap[_, _] => child.trim(pathTail) map { _.push(pathHead) }
              // @unchecked is needed because the map's type arguments are erased at runtime and
              // only the class can be matched.
              case nonEmptyChildren: NonEmptyFbMap[String, Node[T]] @unchecked =>
                val newChildren = child.trim(pathTail) match {
                  case Some(newChild) => nonEmptyChildren.updated(pathHead, newChild)
                  case None => nonEmptyChildren
                }
                Some(Parent(newChildren))
            }
        }
    }

    /**
     * Keeps the shape of the tree and applies f to every leaf value.
     */
    def map[S](f: T => S): Node[S] = Parent(children.mapValues(_ map f))
  }

  object Parent {
    def apply[T](children: NonEmptyFbMap[String, Node[T]]): Parent[T] = UParent(children)
  }

  private[LeafTree] sealed trait Rooted[T] extends LeafTree[T] {
    val root: Node[T]

    def fold[S](ifEmpty: => S, ifNonEmpty: Node[T] => S): S = ifNonEmpty(root)

    def getLeaf(path: List[String]): Option[T] = root.getLeaf(path)

    def getRootMostLeaf(path: List[String]): Option[(List[String], T)] = {
      root.getRootMostLeaf(path)
    }

    /**
     * A path that does not exist gives the empty tree rather than None.
     */
    def getSubtree(path: List[String]): LeafTree[T] = fromOption(root.getSubtree(path))

    def isEmpty = false

    def leafCount = root.leafCount

    def leafPaths = root.leafPaths

    def leaves = root.leaves

    def map[S](f: (T) => S): LeafTree[S] = Rooted(root map f)

    def pushDown(path: List[String]): LeafTree[T] = Rooted(root.pushDown(path))

    def setNode(path: List[String], tree: Node[T]): LeafTree[T] = Rooted(root.setNode(path, tree))

    def trim(path: List[String]): LeafTree[T] = fromOption(root.trim(path))
  }

  object Rooted {
    def apply[T](root: Node[T]): Rooted[T] = URooted(root)

    /**
     * Lets callers match on Rooted(root) without depending on the private case class.
     */
    def unapply[T](tree: Rooted[T]): Option[Node[T]] = Some(tree.root)
  }

  private case class ULeaf[T](value: T) extends Leaf[T]

  private case class UParent[T](children: NonEmptyFbMap[String, Node[T]]) extends Parent[T]

  private case class URooted[T](root: Node[T]) extends Rooted[T]

  /**
   * A single shared instance serves every element type through the cast in empty.
   */
  private object UEmpty extends Empty[Nothing]

  def fromOption[T](root: Option[Node[T]]): LeafTree[T] = root match {
    case None => empty
    case Some(root) => Rooted(root)
  }

  @inline final def empty[T]: LeafTree[T] = UEmpty.asInstanceOf[LeafTree[T]] // Safe because the empty tree holds no values

  /**
   * Adds each path and value pair to an unsized builder and returns what the builder produces.
   */
  def fromLeaves[T](leaves: TraversableOnce[(List[String], T)]): LeafTree[T] =
    new LeafTreeBuilder.Unsized[T].++=(leaves).result()

  /**
   * Writes a leaf as a label "$" holding the primitive writer's output, and a parent as an object
   * keyed by child name, using this writer again for each child.
   */
  implicit def nodeWriter[T](implicit primitive: DebugWriter[T]): DebugWriter[LeafTree.Node[T]] =
    DebugWriter((node: LeafTree.Node[T]) =>
      node match {
        case leaf: LeafTree.Leaf[T] =>
          DebugWriter.label("$" -> DebugWriter.viaWriter(primitive.write(leaf.value))(DebugWriter.snapWriter))
        case parent: LeafTree.Parent[T] => DebugWriter.obj(parent.children mapValues LeafTree.nodeWriter[T].write)
      }
    )

  /**
   * The empty tree is written as DataSnapshotNode.EMPTY, and a rooted tree is written through
   * nodeWriter.
   */
  implicit def treeWriter[T](implicit primitive: DebugWriter[T]): DebugWriter[LeafTree[T]] = DebugWriter((tree: LeafTree[T]) =>
    tree.fold(
      ifEmpty = DataSnapshotNode.EMPTY,
      ifNonEmpty = root => LeafTree.nodeWriter[T].write(root)
    )
  )

  // ===============================================================================================================
  // Skeletons
  // ===============================================================================================================

  type Skeleton = LeafTree[Skeleton.Sentinel]

  /**
   * A skeleton stores paths with no data, and every leaf holds SENTINEL.
   */
  object Skeleton {
    private val empty: LeafTree[Sentinel] = LeafTree.empty

    sealed trait Sentinel extends MemorySize
    object SENTINEL extends Sentinel {
      /**
       * The sentinel carries no data, so it reports no memory use.
       */
      override def memorySize = 0L
    }
    implicit val sentinelWriter: DebugWriter[Sentinel] = DebugWriter.stringWriter.contramap(_ => "()")

    final class Builder extends LeafTreeBuilder.Unsized[Sentinel] {
      /**
       * Places a SENTINEL leaf at the given path.
       */
      def +=(path: List[String]): this.type = this.+=(path, SENTINEL)
      def ++=(paths: GenTraversableOnce[List[String]]): this.type = {
        paths.foreach(this += _)
        this
      }
    }

    def fromPaths(paths: TraversableOnce[List[String]]): Skeleton = (new Builder ++= paths).result()
    /**
     * Each name becomes a one-segment path; for example, Set("x","y") gives leaves at x and at y.
     */
    def fromChildren(children: Set[String]): Skeleton = fromPaths(children.iterator.map(_ :: Nil))
  }
}

/**
 * The public face of the tree: either empty or holding one root Node. The Empty and Rooted traits
 * in the companion are its only implementations.
 */
sealed trait LeafTree[T] {

  import com.firebase.util.collections.tree.LeafTree.Node

  /**
   * Gives access to the root node, which callers need to reach Node-level operations.
   */
  def fold[S](ifEmpty: => S, ifNonEmpty: Node[T] => S): S

  def getLeaf(path: List[String]): Option[T]

  def getRootMostLeaf(path: List[String]): Option[(List[String], T)]

  def getSubtree(path: List[String]): LeafTree[T]

  def isEmpty: Boolean

  final def nonEmpty: Boolean = !isEmpty

  def leafCount: Int

  def leafPaths: Iterable[List[String]]

  def leaves: Iterable[(List[String], T)]

  def map[S](f: T => S): LeafTree[S]

  def pushDown(path: List[String]): LeafTree[T]

  /**
   * Places a single Leaf at the path using the same rules as setNode.
   */
  def setLeaf(path: List[String], value: T): LeafTree[T] = setNode(path, LeafTree.Leaf(value))

  def setNode(path: List[String], tree: Node[T]): LeafTree[T]

  def trim(path: List[String]): LeafTree[T]
}
