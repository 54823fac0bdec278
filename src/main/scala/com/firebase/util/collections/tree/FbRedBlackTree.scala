/*
 * Persistent red-black trees for ordered maps. update and delete rebuild only the nodes on the
 * path to the changed key and share every other subtree, so older trees stay valid. upd adds a red
 * leaf and repairs any red node with a red child on the way back up through balanceLeft and
 * balanceRight. del replaces the removed node by joining its children with append and repairs the
 * lost black level with balLeft, balRight and balance. TreeIterator walks with an explicit stack
 * of pending nodes.
 */
package com.firebase.util.collections.tree

import scala.annotation.tailrec

/**
 * Operations on persistent red-black trees. The empty tree is null. Insertion balances as in
 * Okasaki, deletion as in Kahrs; each node caches the number of entries it holds.
 */
object FbRedBlackTree {

  /**
   * Nodes are immutable and the subclass fixes the colour, so a colour change means a new node.
   */
  sealed abstract class Tree[A, +B](final val key: A,
                                    final val value: B,
                                    final val left: Tree[A, B],
                                    final val right: Tree[A, B]) {
    /**
     * Computed once from the children, so reading count costs nothing and stays right because
     * children never change. For example, a node with one leaf child has count 2.
     */
    final val count: Int = 1 + FbRedBlackTree.count(left) + FbRedBlackTree.count(right)
    def isRed: Boolean
    final def isBlack: Boolean = !isRed
    /**
     * black and red return this when the colour already matches; otherwise they return a copy in
     * the other colour with the same children.
     */
    def black: Tree[A, B]
    def red: Tree[A, B]
  }

  final class RedTree[A, +B](k: A, v: B, l: Tree[A, B], r: Tree[A, B]) extends Tree[A, B](k, v, l, r) {
    override def isRed = true
    override def black: Tree[A, B] = BlackTree(key, value, left, right)
    override def red: Tree[A, B] = this
  }

  final class BlackTree[A, +B](k: A, v: B, l: Tree[A, B], r: Tree[A, B]) extends Tree[A, B](k, v, l, r) {
    override def isRed = false
    override def black: Tree[A, B] = this
    override def red: Tree[A, B] = RedTree(key, value, left, right)
  }

  object RedTree {
    def apply[A, B](key: A, value: B, left: Tree[A, B], right: Tree[A, B]) = new RedTree(key, value, left, right)
  }

  object BlackTree {
    def apply[A, B](key: A, value: B, left: Tree[A, B], right: Tree[A, B]) = new BlackTree(key, value, left, right)
  }

  def isEmpty(tree: Tree[_, _]): Boolean = tree eq null

  def count(tree: Tree[_, _]): Int = if (tree eq null) 0 else tree.count

  def get[A, B](tree: Tree[A, B], key: A)(implicit ordering: Ordering[A]): Option[B] = lookup(tree, key) match {
    case null => None
    case node => Some(node.value)
  }

  def contains[A](tree: Tree[A, _], key: A)(implicit ordering: Ordering[A]): Boolean = lookup(tree, key) ne null

  @tailrec
  def lookup[A, B](tree: Tree[A, B], key: A)(implicit ordering: Ordering[A]): Tree[A, B] = if (tree eq null) null else {
    val cmp = ordering.compare(key, tree.key)
    if (cmp < 0) lookup(tree.left, key)
    else if (cmp > 0) lookup(tree.right, key)
    else tree
  }

  /**
   * Adds the entry, replacing the entry with an equal key if there is one.
   */
  def update[A, B, B1 >: B](tree: Tree[A, B], key: A, value: B1)(implicit ordering: Ordering[A]): Tree[A, B1] =
    // upd can return a red root, for example when balanceLeft rotates at the top. Blackening the
    // root adds one black level to every path alike, so the balance holds.
    blacken(upd(tree, key, value))

  /**
   * The key must be in the tree; callers check with contains first.
   */
  def delete[A, B](tree: Tree[A, B], key: A)(implicit ordering: Ordering[A]): Tree[A, B] =
    // del's result may have a red root; blackening it adds one black level to every path alike.
    blacken(del(tree, key))

  /**
   * In-order recursion visits the left subtree, then this node, then the right subtree; stack
   * depth follows tree height.
   */
  def foreach[A, B, U](tree: Tree[A, B], f: (A, B) => U): Unit = if (tree ne null) {
    foreach(tree.left, f)
    f(tree.key, tree.value)
    foreach(tree.right, f)
  }

  /**
   * Keeps the shape and colours, so the result needs no rebalancing. f runs in key order.
   */
  def mapValuesWithKey[A, B, C](tree: Tree[A, B], f: (A, B) => C): Tree[A, C] = if (tree eq null) null else {
    // These three vals are evaluated in sequence (left subtree, node, right subtree), which is
    // what puts f's calls in key order.
    val left = mapValuesWithKey(tree.left, f)
    val value = f(tree.key, tree.value)
    val right = mapValuesWithKey(tree.right, f)
    mkTree(tree.isBlack, tree.key, value, left, right)
  }

  /**
   * Entries in key order, or in reverse order when reverse is set. With a start key, a forward
   * iterator begins at the first key not below it and a reverse one at the last key not above it.
   */
  def iterator[A, B](tree: Tree[A, B], start: Option[A] = None, reverse: Boolean = false)
                    (implicit ordering: Ordering[A]): Iterator[(A, B)] =
    new TreeIterator[A, B, (A, B)](tree, start, reverse, node => (node.key, node.value))

  def keysIterator[A, B](tree: Tree[A, B], start: Option[A] = None, reverse: Boolean = false)
                        (implicit ordering: Ordering[A]): Iterator[A] =
    new TreeIterator[A, B, A](tree, start, reverse, _.key)

  def valuesIterator[A, B](tree: Tree[A, B], start: Option[A] = None, reverse: Boolean = false)
                          (implicit ordering: Ordering[A]): Iterator[B] =
    new TreeIterator[A, B, B](tree, start, reverse, _.value)

  private class TreeIterator[A, B, R](root: Tree[A, B], start: Option[A], reverse: Boolean, f: Tree[A, B] => R)
                                     (implicit ordering: Ordering[A]) extends Iterator[R] {
    // The next node is on top; below each node lie the ancestors still to be visited.
    private[this] var stack: List[Tree[A, B]] = Nil

    /**
     * Pushes from and then each left child in turn (right children when reverse), so the top of
     * the stack is that subtree's first node in iteration order.
     */
    private[this] def pushNearest(from: Tree[A, B]): Unit = {
      var node = from
      while (node ne null) {
        stack = node :: stack
        node = if (reverse) node.right else node.left
      }
    }

    // Example with keys 2, 4 and 6 and root 4: a forward walk from 5 skips 4, pushes 6 and stops,
    // so 6 comes first. A reverse walk from 5 pushes 4 and skips 6, so 4 comes first.
    start match {
      case None => pushNearest(root)
      case Some(startKey) =>
        var node = root
        while (node ne null) {
          val cmp = ordering.compare(node.key, startKey)
          // A node on the wrong side of startKey is skipped unpushed and the walk heads toward
          // startKey. A node on the right side is pushed, and the walk moves inward to look for a
          // closer one.
          if (if (reverse) cmp > 0 else cmp < 0) {
            node = if (reverse) node.left else node.right
          } else {
            stack = node :: stack
            node = if (reverse) node.right else node.left
          }
        }
    }

    override def hasNext: Boolean = stack.nonEmpty

    override def next(): R = stack match {
      case node :: rest =>
        stack = rest
        // Before returning node, pushes the path into its right subtree (left when reverse), whose
        // nodes come before the ancestors below it on the stack.
        pushNearest(if (reverse) node.left else node.right)
        f(node)
      case Nil => throw new NoSuchElementException("next on empty iterator")
    }
  }

  /**
   * Both tests are false for null, so an empty child passes neither.
   */
  private def isRedTree(tree: Tree[_, _]) = (tree ne null) && tree.isRed

  private def isBlackTree(tree: Tree[_, _]) = (tree ne null) && tree.isBlack

  private def blacken[A, B](tree: Tree[A, B]): Tree[A, B] = if (tree eq null) null else tree.black

  private def mkTree[A, B](isBlack: Boolean, key: A, value: B, left: Tree[A, B], right: Tree[A, B]): Tree[A, B] =
    if (isBlack) BlackTree(key, value, left, right) else RedTree(key, value, left, right)

  /**
   * Called after upd rebuilt the left child. If l is red with a red child, the three nodes rotate
   * into a red node over two black ones: z = 3 with l = red 2 over red 1 becomes red 2 over black
   * 1 and black 3. Otherwise the node is rebuilt in its own colour.
   */
  private def balanceLeft[A, B](isBlack: Boolean, z: A, zv: B, l: Tree[A, B], d: Tree[A, B]): Tree[A, B] = {
    if (isRedTree(l) && isRedTree(l.left))
      RedTree(l.key, l.value, BlackTree(l.left.key, l.left.value, l.left.left, l.left.right), BlackTree(z, zv, l.right, d))
    else if (isRedTree(l) && isRedTree(l.right))
      RedTree(l.right.key, l.right.value, BlackTree(l.key, l.value, l.left, l.right.left), BlackTree(z, zv, l.right.right, d))
    else
      mkTree(isBlack, z, zv, l, d)
  }

  /**
   * Mirror of balanceLeft for a rebuilt right child: x = 1 with r = red 2 over red 3 becomes red 2
   * over black 1 and black 3.
   */
  private def balanceRight[A, B](isBlack: Boolean, x: A, xv: B, a: Tree[A, B], r: Tree[A, B]): Tree[A, B] = {
    if (isRedTree(r) && isRedTree(r.left))
      RedTree(r.left.key, r.left.value, BlackTree(x, xv, a, r.left.left), BlackTree(r.key, r.value, r.left.right, r.right))
    else if (isRedTree(r) && isRedTree(r.right))
      RedTree(r.key, r.value, BlackTree(x, xv, a, r.left), BlackTree(r.right.key, r.right.value, r.right.left, r.right.right))
    else
      mkTree(isBlack, x, xv, a, r)
  }

  private def upd[A, B, B1 >: B](tree: Tree[A, B], k: A, v: B1)(implicit ordering: Ordering[A]): Tree[A, B1] = if (tree eq null) {
    // A new entry starts as a red leaf, which adds no black level to its path.
    RedTree(k, v, null, null)
  } else {
    val cmp = ordering.compare(k, tree.key)
    // Only the child on the key's side is rebuilt; the other child is shared unchanged.
    if (cmp < 0) balanceLeft[A, B1](tree.isBlack, tree.key, tree.value, upd(tree.left, k, v), tree.right)
    else if (cmp > 0) balanceRight[A, B1](tree.isBlack, tree.key, tree.value, tree.left, upd(tree.right, k, v))
    else mkTree(tree.isBlack, k, v, tree.left, tree.right)
  }

  /**
   * The key must be present: the rebalancing assumes the subtree it was removed from lost one
   * black level.
   */
  private def del[A, B](tree: Tree[A, B], k: A)(implicit ordering: Ordering[A]): Tree[A, B] = if (tree eq null) null else {
    // Rebuilds x over tl and tr. A red child that has a red child of its own is rotated into a red
    // node over two black ones. If both children are red, they are made black under a red x. With
    // no red pair, x becomes black.
    def balance(x: A, xv: B, tl: Tree[A, B], tr: Tree[A, B]) = if (isRedTree(tl)) {
      if (isRedTree(tr)) {
        RedTree(x, xv, tl.black, tr.black)
      } else if (isRedTree(tl.left)) {
        RedTree(tl.key, tl.value, tl.left.black, BlackTree(x, xv, tl.right, tr))
      } else if (isRedTree(tl.right)) {
        RedTree(tl.right.key, tl.right.value, BlackTree(tl.key, tl.value, tl.left, tl.right.left), BlackTree(x, xv, tl.right.right, tr))
      } else {
        BlackTree(x, xv, tl, tr)
      }
    } else if (isRedTree(tr)) {
      if (isRedTree(tr.right)) {
        RedTree(tr.key, tr.value, BlackTree(x, xv, tl, tr.left), tr.right.black)
      } else if (isRedTree(tr.left)) {
        RedTree(tr.left.key, tr.left.value, BlackTree(x, xv, tl, tr.left.left), BlackTree(tr.key, tr.value, tr.left.right, tr.right))
      } else {
        BlackTree(x, xv, tl, tr)
      }
    } else {
      BlackTree(x, xv, tl, tr)
    }

    // Reddening a black tree lowers its black height by one, evening it with a side that lost a
    // level. A red argument means the invariants were already broken.
    def subl(t: Tree[A, B]) =
      if (t.isBlack) t.red else sys.error("Defect: invariance violation; expected black, got " + t)

    // tl has one black level fewer than tr. A red tl is blackened to regain the level. Otherwise a
    // black tr is reddened to lose one, and balance fixes any red pair this creates. A red tr with
    // a black left child is rotated so the deficit is made up inside it.
    def balLeft(x: A, xv: B, tl: Tree[A, B], tr: Tree[A, B]): Tree[A, B] = if (isRedTree(tl)) {
      RedTree(x, xv, tl.black, tr)
    } else if (isBlackTree(tr)) {
      balance(x, xv, tl, tr.red)
    } else if (isRedTree(tr) && isBlackTree(tr.left)) {
      RedTree(tr.left.key, tr.left.value, BlackTree(x, xv, tl, tr.left.left), balance(tr.key, tr.value, tr.left.right, subl(tr.right)))
    } else {
      sys.error("Defect: invariance violation")
    }

    // Mirror of balLeft for when tr is the side that lost a black level.
    def balRight(x: A, xv: B, tl: Tree[A, B], tr: Tree[A, B]): Tree[A, B] = if (isRedTree(tr)) {
      RedTree(x, xv, tl, tr.black)
    } else if (isBlackTree(tl)) {
      balance(x, xv, tl.red, tr)
    } else if (isRedTree(tl) && isBlackTree(tl.right)) {
      RedTree(tl.right.key, tl.right.value, balance(tl.key, tl.value, subl(tl.left), tl.right.left), BlackTree(x, xv, tl.right.right, tr))
    } else {
      sys.error("Defect: invariance violation")
    }

    // Joins two trees of equal black height whose keys are all in order.
    def append(tl: Tree[A, B], tr: Tree[A, B]): Tree[A, B] = if (tl eq null) {
      tr
    } else if (tr eq null) {
      tl
    } else if (isRedTree(tl) && isRedTree(tr)) {
      // When both are red, the inner subtrees are joined first. A red result is lifted to the top
      // between tl and tr; otherwise it hangs under tr.
      val bc = append(tl.right, tr.left)
      if (isRedTree(bc)) {
        RedTree(bc.key, bc.value, RedTree(tl.key, tl.value, tl.left, bc.left), RedTree(tr.key, tr.value, bc.right, tr.right))
      } else {
        RedTree(tl.key, tl.value, tl.left, RedTree(tr.key, tr.value, bc, tr.right))
      }
    } else if (isBlackTree(tl) && isBlackTree(tr)) {
      // When both are black, the joining works as above. If the joined middle is not red, tl.left
      // is one black level short of the new right node, so balLeft repairs it.
      val bc = append(tl.right, tr.left)
      if (isRedTree(bc)) {
        RedTree(bc.key, bc.value, BlackTree(tl.key, tl.value, tl.left, bc.left), BlackTree(tr.key, tr.value, bc.right, tr.right))
      } else {
        balLeft(tl.key, tl.value, tl.left, BlackTree(tr.key, tr.value, bc, tr.right))
      }
    } else if (isRedTree(tr)) {
      // With mixed colours, the join descends into the red tree's inner side and keeps the red
      // node on top.
      RedTree(tr.key, tr.value, append(tl, tr.left), tr.right)
    } else {
      RedTree(tl.key, tl.value, tl.left, append(tl.right, tr))
    }

    val cmp = ordering.compare(k, tree.key)
    if (cmp < 0) {
      // Removing from a black child lowers its black height, so balLeft repairs the node. Removing
      // from a child that is not black leaves the height unchanged, and the node is rebuilt red.
      if (isBlackTree(tree.left)) balLeft(tree.key, tree.value, del(tree.left, k), tree.right)
      else RedTree(tree.key, tree.value, del(tree.left, k), tree.right)
    } else if (cmp > 0) {
      if (isBlackTree(tree.right)) balRight(tree.key, tree.value, tree.left, del(tree.right, k))
      else RedTree(tree.key, tree.value, tree.left, del(tree.right, k))
    } else {
      // On a match, the node is replaced by the join of its two children, which share a black
      // height.
      append(tree.left, tree.right)
    }
  }
}
