/*
 * Collects appended elements into arrays of references and exposes them as a fixed-length indexed
 * sequence whose elements can still be updated in place. The Builder grows a single first array by
 * doubling from 16 up to 4096 slots, then adds further 4096-slot arrays. result() picks PrefixView
 * when one array exists and FbCompositeSeq when several do. Both find an element by dividing its
 * index by 4096, and FbCompositeSeq's iterators walk segment by segment, skipping ahead in drop
 * without visiting elements.
 */
package com.firebase.util.collections

import java.util

import com.google.common.annotations.VisibleForTesting

import scala.collection.mutable
import scala.collection.IndexedSeqOptimized

/**
  * Expanding IndexedSeq implemented in fixed-length segments.
  */
object FbCompositeSeq {
  /**
   * Starting slot count of the first segment, doubled as needed until it reaches
   * MAX_SEGMENT_LENGTH.
   */
  val INITIAL_SEGMENT_LENGTH = 16
  /**
   * Length of every segment once there is more than one; all index arithmetic divides and takes
   * remainders by this value.
   */
  val MAX_SEGMENT_LENGTH = 4096

  /**
    * Special pre-sized case for when the resulting collection will only hold one segment,
    * avoids the overhead of dealing with the outer array.
    * The caller must guarantee that the backing array does not get modified.
    */
  private class PrefixView[A](underlying: Array[AnyRef], elements: Int)
    extends mutable.IndexedSeq[A]
    with IndexedSeqOptimized[A, mutable.IndexedSeq[A]]
  {
    override def hasDefiniteSize = true

    override def size = elements

    override def iterator = underlying.iterator.take(elements).map(_.asInstanceOf[A])
    /**
     * Skips unused slots past the last element before reversing, e.g. a 32-slot array holding 20
     * elements first drops its 12 trailing slots.
     */
    override def reverseIterator = underlying.reverseIterator.drop(underlying.length - elements).map(_.asInstanceOf[A])

    override def update(idx: Int, elem: A): Unit = if (idx < elements) {
      underlying(idx) = elem.asInstanceOf[AnyRef]
    } else {
      throw new IndexOutOfBoundsException
    }

    override def length: Int = elements

    override def apply(idx: Int): A = if (idx < elements) {
      underlying(idx).asInstanceOf[A]
    } else {
      throw new IndexOutOfBoundsException
    }
  }

  class Builder[A] extends mutable.Builder[A, mutable.IndexedSeq[A]] {
    /**
     * Holds at least one segment; construction and clear() both seed it with a 16-slot array.
     */
    @VisibleForTesting private[collections] val inner = new mutable.ArrayBuffer[Array[AnyRef]]() += new Array(INITIAL_SEGMENT_LENGTH)

    private[this] var _size: Int = 0
    private[this] var capacity: Int = INITIAL_SEGMENT_LENGTH

    override def clear(): Unit = {
      inner.clear
      inner += new Array(INITIAL_SEGMENT_LENGTH)
      capacity = INITIAL_SEGMENT_LENGTH
      _size = 0
    }

    /**
     * Segment arrays are handed over without copying, so appending after result() writes into
     * storage the returned sequence can still read.
     */
    override def result(): mutable.IndexedSeq[A] = if (inner.size > 1) {
      new FbCompositeSeq(inner.toArray, _size)
    } else {
      new PrefixView(inner(0), _size)
    }

    // the first segment grows by doubling up to MAX_SEGMENT_LENGTH, after that full segments are appended
    override def sizeHint(hint: Int): Unit = {
      // Example: capacity 16 with hint 17 doubles to 32; capacity 4096 with hint 4097 appends one
      // segment for 8192. A hint at or below capacity does nothing.
      if (hint > capacity) {
        if (hint > MAX_SEGMENT_LENGTH) {
          // 1. leave all array lengths sane
          if (capacity < MAX_SEGMENT_LENGTH) {
            // Widening the first array to 4096 before appending keeps every segment the same
            // length, which FbCompositeSeq's constructor requires.
            inner(0) = util.Arrays.copyOf(inner.head, MAX_SEGMENT_LENGTH)
            capacity = MAX_SEGMENT_LENGTH
          }
          // 2. add segments
          while (hint > capacity) {
            inner += new Array(MAX_SEGMENT_LENGTH)
            capacity += MAX_SEGMENT_LENGTH
          }
        } else {
          var newCap = capacity
          while (hint > newCap) {
            newCap *= 2
          }
          // Copying keeps the elements already stored while replacing the shorter array.
          inner(0) = util.Arrays.copyOf(inner.head, newCap)
          capacity = newCap
        }
      }
    }

    override def +=(elem: A): this.type = {
      // Growing first guarantees the slot exists; while one segment exists _size is below 4096, so
      // it lands in segment 0 at slot _size, and element 5000 lands in segment 1 at slot 904.
      sizeHint(_size + 1)
      val seg = inner(_size / MAX_SEGMENT_LENGTH)
      seg(_size % MAX_SEGMENT_LENGTH) = elem.asInstanceOf[AnyRef]
      _size += 1
      this
    }

    override def ++=(xs: TraversableOnce[A]): this.type = {
      xs.foreach(this += _)
      this
    }
  }

  def newBuilder[A]: Builder[A] = new Builder
}

/**
  * Immutable data structure, mutable contents.
  */
class FbCompositeSeq[A] private(
  private[collections] val segments: Array[Array[AnyRef]],
  override val length: Int)
  extends mutable.AbstractSeq[A]
  with mutable.IndexedSeq[A]
  with IndexedSeqOptimized[A, mutable.IndexedSeq[A]]
{
  // defensive coding
  require(segments.length > 1)
  require(segments.forall(_.length == FbCompositeSeq.MAX_SEGMENT_LENGTH))
  require(segments.length * FbCompositeSeq.MAX_SEGMENT_LENGTH >= length)

  /**
    * O(1)
    */
  override def apply(idx: Int): A = {
    // Index 5000 maps to segment 1, slot 904.
    val seg = segments(idx / FbCompositeSeq.MAX_SEGMENT_LENGTH)
    seg(idx % FbCompositeSeq.MAX_SEGMENT_LENGTH).asInstanceOf[A]
  }

  /**
    * O(1)
    */
  override def update(idx: Int, elem: A): Unit = {
    val seg = segments(idx / FbCompositeSeq.MAX_SEGMENT_LENGTH)
    seg(idx % FbCompositeSeq.MAX_SEGMENT_LENGTH) = elem.asInstanceOf[AnyRef]
  }

  /**
    * O(1) to start, then O(1) for the other common iterator methods
    */
  override def iterator: Iterator[A] = new Iterator[A] {
    private var iterated: Int = 0
    private var currentSegPos: Int = -1 // start at -1 and pre-increment to defer an extra look to currentSeg on every .next() call
    private var currentSegIdx: Int = 0
    private var currentSeg: Array[AnyRef] = segments(0)

    override def hasNext: Boolean = {
      iterated < FbCompositeSeq.this.length
    }

    override def next(): A = {
      currentSegPos += 1
      iterated += 1

      // Crossing a segment end resets to slot 0 of the next segment, so the 4097th call reads
      // segment 1, slot 0.
      if (currentSegPos == FbCompositeSeq.MAX_SEGMENT_LENGTH) {
        currentSegPos = 0
        currentSegIdx += 1
        currentSeg = segments(currentSegIdx)
      }
      currentSeg(currentSegPos).asInstanceOf[A]
    }

    override def drop(n: Int): Iterator[A] = {
      if (n > 0) {
        iterated += n

        // Positions move only while elements remain, so dropping past the end never indexes beyond
        // the last segment. From a fresh iterator, drop(4097) leaves segment 1, slot 0, and next()
        // then returns index 4097.
        if (this.hasNext) {
          currentSegIdx += (n / FbCompositeSeq.MAX_SEGMENT_LENGTH)
          currentSegPos += (n % FbCompositeSeq.MAX_SEGMENT_LENGTH)

          if (currentSegPos >= FbCompositeSeq.MAX_SEGMENT_LENGTH) {
            currentSegIdx += 1
            currentSegPos -= FbCompositeSeq.MAX_SEGMENT_LENGTH
          }

          currentSeg = segments(currentSegIdx)
        }
      }
      this
    }
  }

  /**
    * Delegates to the segment-aware iterator
    */
  override def foreach[U](f: A => U): Unit = {
    this.iterator.foreach(f)
  }

  /**
    * O(1) to start, then O(1) for the other common iterator methods
    */
  override def reverseIterator: Iterator[A] = new Iterator[A] {
    private var iterated: Int = 0
    // one past the last element's position in its segment, pre-decremented on every .next() call
    private var currentSegPos: Int = (FbCompositeSeq.this.length - 1) % FbCompositeSeq.MAX_SEGMENT_LENGTH + 1
    // For length 5000 this starts at segment 1, position 904, so the first next() reads slot 903,
    // index 4999; for length 8192 the position is 4096 and the first read is slot 4095.
    private var currentSegIdx: Int = (FbCompositeSeq.this.length - 1) / FbCompositeSeq.MAX_SEGMENT_LENGTH
    private var currentSeg: Array[AnyRef] = segments(currentSegIdx)

    override def hasNext: Boolean = {
      iterated < FbCompositeSeq.this.size
    }

    override def next(): A = {
      currentSegPos -= 1
      iterated += 1

      if (currentSegPos < 0) {
        currentSegPos = FbCompositeSeq.MAX_SEGMENT_LENGTH - 1
        currentSegIdx -= 1
        currentSeg = segments(currentSegIdx)
      }
      currentSeg(currentSegPos).asInstanceOf[A]
    }

    override def drop(n: Int): Iterator[A] = {
      if (n > 0) {
        iterated += n

        if (this.hasNext) {
          currentSegIdx -= (n / FbCompositeSeq.MAX_SEGMENT_LENGTH)
          currentSegPos -= (n % FbCompositeSeq.MAX_SEGMENT_LENGTH)

          // Borrowing a whole segment when the remainder overshoots slot 0 keeps the position
          // within 0 to 4095.
          if (currentSegPos < 0) {
            currentSegIdx -= 1
            currentSegPos += FbCompositeSeq.MAX_SEGMENT_LENGTH
          }

          currentSeg = segments(currentSegIdx)
        }
      }
      this
    }
  }

  /**
   * Derived collections are rebuilt through the segmented Builder.
   */
  override def newBuilder: mutable.Builder[A, mutable.IndexedSeq[A]] = FbCompositeSeq.newBuilder
}
