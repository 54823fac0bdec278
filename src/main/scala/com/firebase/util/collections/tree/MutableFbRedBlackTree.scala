package com.firebase.util.collections.tree

/**
 * A mutable left-leaning red-black tree, used to collect entries in key order while building.
 * It only grows: entries can be added or replaced, and the whole tree cleared.
 */
object MutableFbRedBlackTree {

  final class Node[A, B](val key: A, var value: B) {
    var left: Node[A, B] = null
    var right: Node[A, B] = null
    var red: Boolean = true
  }

  final class Tree[A, B] {
    private[MutableFbRedBlackTree] var root: Node[A, B] = null
    private[MutableFbRedBlackTree] var count: Int = 0

    def size: Int = count
  }

  object Tree {
    def empty[A, B]: Tree[A, B] = new Tree[A, B]
  }

  def get[A, B](tree: Tree[A, B], key: A)(implicit ordering: Ordering[A]): Option[B] = {
    var node = tree.root
    while (node ne null) {
      val cmp = ordering.compare(key, node.key)
      if (cmp < 0) node = node.left
      else if (cmp > 0) node = node.right
      else return Some(node.value)
    }
    None
  }

  /**
   * An equal key already present keeps its key and gets the new value.
   */
  def insert[A, B](tree: Tree[A, B], key: A, value: B)(implicit ordering: Ordering[A]): Unit = {
    tree.root = insert(tree, tree.root, key, value)
    tree.root.red = false
  }

  def clear(tree: Tree[_, _]): Unit = {
    tree.root = null
    tree.count = 0
  }

  /**
   * f runs once per entry, in key order.
   */
  def foreach2[A, B, U](tree: Tree[A, B])(f: (A, B) => U): Unit = foreach2(tree.root, f)

  private def foreach2[A, B, U](node: Node[A, B], f: (A, B) => U): Unit = if (node ne null) {
    foreach2(node.left, f)
    f(node.key, node.value)
    foreach2(node.right, f)
  }

  private def isRed(node: Node[_, _]) = (node ne null) && node.red

  private def insert[A, B](tree: Tree[A, B], node: Node[A, B], key: A, value: B)(implicit ordering: Ordering[A]): Node[A, B] = {
    if (node eq null) {
      tree.count += 1
      new Node(key, value)
    } else {
      val cmp = ordering.compare(key, node.key)
      if (cmp < 0) node.left = insert(tree, node.left, key, value)
      else if (cmp > 0) node.right = insert(tree, node.right, key, value)
      else node.value = value

      var top = node
      if (isRed(top.right) && !isRed(top.left)) top = rotateLeft(top)
      if (isRed(top.left) && isRed(top.left.left)) top = rotateRight(top)
      if (isRed(top.left) && isRed(top.right)) {
        top.red = true
        top.left.red = false
        top.right.red = false
      }
      top
    }
  }

  private def rotateLeft[A, B](node: Node[A, B]): Node[A, B] = {
    val top = node.right
    node.right = top.left
    top.left = node
    top.red = node.red
    node.red = true
    top
  }

  private def rotateRight[A, B](node: Node[A, B]): Node[A, B] = {
    val top = node.left
    node.left = top.right
    top.right = node
    top.red = node.red
    node.red = true
    top
  }
}
