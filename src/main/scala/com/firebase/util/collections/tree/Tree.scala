/*
 * Stores values in an immutable tree keyed by string path segments, where a node may hold a value,
 * named children, both or neither. Updates and removals recurse along the path and rebuild only
 * the nodes on it through the Tree(value, children, size) factory, which picks the subclass so a
 * node left with nothing becomes EmptyTree. Each node caches its size: one shallow node cost, plus
 * its item size, plus each child's size and key size. Updates adjust this cached size by
 * subtraction and addition rather than re-measuring.
 */
package com.firebase.util.collections.tree

import com.firebase.util.collections.map.FbMap
import com.firebase.util.memory.MemorySize.stringSizer
import com.firebase.util.memory.{CanSize, MemorySize}

object Tree {
  private val emptyChildrenMap: FbMap[String, Tree[Nothing]] = FbMap.empty

  /**
   * One shared empty map serves every element type.
   */
  def emptyChildren[A]: FbMap[String, Tree[A]] = emptyChildrenMap

  def empty[A : CanSize]: Tree[A] = EmptyTree

  def apply[A : CanSize](initialValue: A): Tree[A] =
    ValueTree(initialValue)(MemorySize.TreeShallow + implicitly[CanSize[A]].sizeOf(initialValue))

  /**
   * Builds a chain of ChildrenTree nodes ending in a ValueTree. For List("a","b") the size is
   * three shallow costs plus the item size plus the string sizes of "a" and "b".
   */
  def apply[A : CanSize](path: List[String], value: A): Tree[A] = path match {
    case hd :: tail =>
      val child: Tree[A] = apply(tail, value)
      ChildrenTree(emptyChildren[A].updated(hd, child))(MemorySize.TreeShallow + child.memorySize() + stringSizer(hd))
    case Nil        =>
      apply(value)
  }

  /**
   * Same chaining as above, but it ends in the given subtree; an empty path returns that subtree
   * itself.
   */
  def apply[A : CanSize](path: List[String], subTree: Tree[A]): Tree[A] = path match {
    case hd :: tail =>
      val child: Tree[A] = apply(tail, subTree)
      ChildrenTree(emptyChildren[A].updated(hd, child))(MemorySize.TreeShallow + child.memorySize() + stringSizer(hd))
    case Nil        =>
      subTree
  }

  /**
   * Adds each child's size and key size to one shallow cost. An empty map fails the ChildrenTree
   * requirement with IllegalArgumentException.
   */
  def fromChildren[A : CanSize](trees: FbMap[String, Tree[A]]): Tree[A] = {
    var memorySize = MemorySize.TreeShallow
    trees.foreach2 { (name, child) =>
      memorySize += child.memorySize() + stringSizer(name)
    }

    ChildrenTree(trees)(memorySize)
  }

  /**
   * With neither a value nor children, the passed size is dropped and EmptyTree is returned.
   */
  def apply[A : CanSize](value: Option[A], children: FbMap[String, Tree[A]], memorySize:Long): Tree[A] = {
    value match {
      case Some(item) if children.nonEmpty => FullTree(item, children)(memorySize)
      case Some(item) if children.isEmpty  => ValueTree(item)(memorySize)
      case None if children.nonEmpty       => ChildrenTree(children)(memorySize)
      case _                               => EmptyTree
    }
  }
}

abstract class Tree[+A : CanSize] extends MemorySize {
  final def itemSize[X : CanSize](item: Option[X]): Long = item match {
    case Some(value) => implicitly[CanSize[X]].sizeOf(value)
    case None        => 0l
  }

  def value: Option[A]

  def children: FbMap[String, Tree[A]]

  def isEmpty: Boolean

  def nonEmpty: Boolean = !isEmpty

  def getRootMostPathWithValue(relativePath: List[String]): Option[List[String]] = getRootMostPathAndValue(relativePath).map(_._1)

  def getRootMostPathAndValue(relativePath: List[String]): Option[(List[String], A)] = {
    getRootMostMatchingPathAndValue(relativePath, _ => true)
  }

  /**
   * This node's value is tested before the path, so the shallowest match wins and the node at the
   * path's end is also tested. A missing child yields None, and the path returned is relative to
   * this node.
   */
  def getRootMostMatchingPathAndValue(relativePath: List[String], f: A => Boolean): Option[(List[String], A)] =
    (value.find(f), relativePath) match {
      case (Some(v), _)               => Some((List(), v))
      case (None, Nil)                => None
      case (None, pathHead::pathTail) =>
        children.get(pathHead).flatMap { child =>
          for ((childPath, childValue) <- child.getRootMostMatchingPathAndValue(pathTail, f))
            yield (pathHead :: childPath, childValue)
        }
    }

  def get(relativePath: List[String]): Option[A] =
    relativePath match {
      case Nil          => value
      case pathHead :: pathTail =>
        children.getOrElse(pathHead, EmptyTree).get(pathTail)
    }

  def subTree(relativePath: List[String]): Option[Tree[A]] = {
    relativePath match {
      case Nil                  => if (isEmpty) None else Some(this)
      case pathHead :: pathTail => children.getOrElse(pathHead, EmptyTree).subTree(pathTail)
    }
  }

  def set[S >: A](relativePath: List[String], item: S)(implicit canSize: CanSize[S]): Tree[S] =
    relativePath match {
      case Nil                  => setLocal(item)
      case pathHead :: pathTail => setChild(pathHead, pathTail, item)
    }

  private def setLocal[S >: A](item: S)(implicit canSize: CanSize[S]): Tree[S] = {
    val oldItemSize = itemSize[S](value)

    val newItem = Some(item)
    // Only the item part of the cached size changes: replacing an item of size 4 with one of size
    // 9 turns a node size of 30 into 35.
    Tree(newItem, children, memorySize() - oldItemSize + itemSize(newItem))
  }

  /**
   * Takes away the old child's size and key size and adds the rebuilt child's; an absent child is
   * built fresh from pathTail.
   */
  private def setChild[S >: A](nextChild: String, pathTail: List[String], item: S)(implicit canSize: CanSize[S]): Tree[S] = {
    val oldChild = children.get(nextChild)
    val oldChildSize = oldChild match {
      case Some(ch) => ch.memorySize() + stringSizer(nextChild)
      case None     => 0l
    }
    val newChild = oldChild match {
      case None           => Tree(pathTail, item)
      case Some(childNode)   => childNode.set(pathTail, item)
    }
    Tree(value, children.updated(nextChild, newChild), memorySize() - oldChildSize + newChild.memorySize() + stringSizer(nextChild))
  }

  def setTree[S >: A](relativePath: List[String], newTree: Tree[S])(implicit canSize: CanSize[S]): Tree[S] = relativePath match {
    // An empty path replaces this whole node, children included.
    case Nil                  => newTree
    case pathHead :: pathTail => setChildTree(pathHead, pathTail, newTree)
  }

  private def setChildTree[S >: A](nextChild: String, pathTail: List[String], newTree: Tree[S])(implicit canSize: CanSize[S]): Tree[S] = {
    val oldChild = children.get(nextChild)
    val oldChildSize = oldChild match {
      case Some(ch) => ch.memorySize() + stringSizer(nextChild)
      case None      => 0l
    }
    val newChild = oldChild match {
      case None           => Tree(pathTail, newTree)
      case Some(childNode)   => childNode.setTree(pathTail, newTree)
    }

    // An emptied child is dropped from the map, and if this node then has no value and no other
    // child, it collapses to EmptyTree.
    if (newChild.isEmpty) {
      Tree(value, children - nextChild, memorySize() - oldChildSize)
    }
    else {
      Tree(value, children.updated(nextChild, newChild), memorySize() - oldChildSize + newChild.memorySize() + stringSizer(nextChild))
    }

  }

  /**
   * Alongside the new tree, gives the path from here to the root-most node that the removal
   * emptied, or None if no node emptied.
   */
  def removed(relativePath: List[String]): (Tree[A], Option[List[String]]) = relativePath match {
    case nextChild :: pathTail => removedChild(nextChild, pathTail)
    case Nil                   => removedLocal()
  }

  private def removedLocal(): (Tree[A], Option[List[String]]) = {
    val oldItemSize = itemSize(value)
    val newNode = Tree(None, children, memorySize() - oldItemSize)
    val clearPath = if (newNode.isEmpty) Some(List()) else None
    (newNode, clearPath)
  }

  private def removedChild(childName: String, pathTail: List[String]): (Tree[A], Option[List[String]]) = {
    children.get(childName) match {
      case None             =>
        (this, None)
      case Some(childNode)  =>
        val (newChild, childClearPath) =  childNode.removed(pathTail)
        val oldChild = children.get(childName)
        val oldChildSize = oldChild match {
          case Some(ch) => ch.memorySize() + stringSizer(childName)
          case None     => 0l
        }
        val newNode = if (newChild.isEmpty) {
          Tree(value, children - childName, memorySize() - oldChildSize)
        }
        else {
          Tree(value, children.updated(childName, newChild), memorySize() - oldChildSize + newChild.memorySize() + stringSizer(childName))
        }
        // An emptied node reports its own position in place of the child's path. If the root holds
        // a value and its only path a/b leads to v, removing a/b gives Some(List("a")).
        val clearPath: Option[List[String]] = if (newNode.isEmpty) {
          Some(List())
        }
        else {
          childClearPath.map(childName :: _)
        }
        (newNode, clearPath)
    }
  }

  /**
   * Folds bottom-up: children are reduced first, then f gets this node's value and the child
   * results by name.
   */
  def reduce[B](f: (Option[A], Map[String, B]) => B): B = {
    val childMap = children.map{ case (childName, childNode) => childName -> childNode.reduce(f) }
    f(value, childMap)
  }

  /**
   * Call the function for each value along the path and the value found there, if any.
   */
  final def foreachOnPath(path: List[String], f: (List[String], Option[A]) => Unit): Tree[A] = foreachOnPathHelper(path, List(), f)

  /**
   * The actual implementation of foreachOnPath
   */
  @annotation.tailrec
  final def foreachOnPathHelper(pathToFollow: List[String], currentRelativePath: List[String],
                                f: (List[String], Option[A]) => Unit): Tree[A] = pathToFollow match {
    // f runs for each node above the path's end but not for the node reached, which is returned;
    // missing nodes are EmptyTree and give f None.
    case Nil => this
    case head :: tail =>
      f(currentRelativePath, value)
      children.getOrElse(head, EmptyTree).foreachOnPathHelper(tail, currentRelativePath :+ head, f)
  }

  /**
   * Map every value to a new one, using the given function f
   */
  final def map[B : CanSize](f: (List[String], A) => B): Tree[B] = mapHelper(List(), f)

  /**
   * Helps implement the public map method
   */
  private def mapHelper[B : CanSize](currentRelativePath: List[String], f: (List[String], A) => B): Tree[B] = {
    // f receives each value's path from the node on which map was called.
    val mappedChildren = children.map {
      case (childName, childTree) =>
        childName -> childTree.mapHelper(currentRelativePath :+ childName, f)
    }

    val newValue = value.map(f(currentRelativePath, _))
    // Size is recomputed from scratch, using B's sizer for the new values.
    val childrenSize = mappedChildren.foldRight(0l)((params, acc) => acc + params._2.memorySize() + stringSizer(params._1))

    Tree(newValue, mappedChildren,  MemorySize.TreeShallow + childrenSize + itemSize(newValue))
  }
}
