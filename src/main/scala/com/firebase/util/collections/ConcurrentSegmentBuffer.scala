/*
 * Reassembles messages that arrive as numbered, possibly out-of-order segments, and passes each
 * complete message to onMessage in segment order. addSegment maps a segment number to a slot,
 * stores the segment and its message's segment count, and tracks gaps. It then drains every
 * complete message at the front. A message's length is the count recorded in its first slot. Once
 * every slot is consumed, the buffers are emptied and segmentStartNumber advances.
 */
package com.firebase.util.collections

import com.firebase.util.logging.Logging

import collection.mutable.ArrayBuffer

object ConcurrentSegmentBuffer {
  val MAX_SEGMENTS_ERROR = "Maximum number of segments in a message exceeded"
  val DUPLICATE_SEGMENT = "Received a duplicate segment"
  val TOO_MANY_SEGMENTS_MISSING = "Too many segments are outstanding"
  val NO_MISSED_SEGMENTS = -1L
}

class ConcurrentSegmentBuffer[T](segmentSizeLimit : Int,
                                 maxMissingSegments : Int,
                                 mkMessage : (ArrayBuffer[T]) => T,
                                 onMessage : (T) => Unit) extends Logging {
  import ConcurrentSegmentBuffer._

  private val maxSegments : Int = segmentSizeLimit
  private val maxSegmentsOutstanding : Int = maxMissingSegments
  private var segmentStartNumber = 0
  private var currentMessageStartIndex = 0
  private var currentMessageNextIndex = 0

  /**
   * Millis of the first gap seen; cleared when a segment fills the next expected slot.
   */
  @volatile var lastMissedSegmentTime = NO_MISSED_SEGMENTS

  val buffer : ArrayBuffer[T] = new ArrayBuffer[T]()
  private val messageLengths: ArrayBuffer[Int] = new ArrayBuffer[Int]

  /**
   * Stores a segment and delivers every message that has become complete.
   */
  def addSegment(segNum : Int, segment : T, totalSegments : Int) = synchronized {
    // With segmentStartNumber 10, segment 13 lands in slot 3.
    val bufferIndex = startingBufferIndex(segNum, totalSegments)
    // Pads with null slots and -1 lengths up to that slot.
    ensureMinimumBuffers(bufferIndex)
    buffer(bufferIndex) = segment
    messageLengths(bufferIndex) = totalSegments
    checkSegmentOrder(bufferIndex)
    processMessage()
  }

  private def processMessage() = {
    // Scanning stops at the first empty slot, so later segments wait behind a gap.
    while(currentMessageNextIndex < buffer.length && buffer(currentMessageNextIndex) != null) {
      currentMessageNextIndex += 1
      val lenShowing = currentMessageNextIndex - currentMessageStartIndex
      // Example: slot 0 marked 1 is delivered at once; slots 1-2 marked 2 are delivered when next
      // reaches 3.
      if (lenShowing == messageLengths(currentMessageStartIndex)) {

        def clearBufferSlot(i: Int): Unit = {
          buffer(i) = null.asInstanceOf[T]
          currentMessageStartIndex += 1
        }

        val resp = {
          // dont bother slicing and copying the array buffer if the message is not segmented. Optimize for the normal
          // case
          if (lenShowing == 1) {
            var msg = buffer(currentMessageStartIndex)
            clearBufferSlot(currentMessageStartIndex)
            msg
          } else {
            // Each clearBufferSlot call moves the start forward, leaving it equal to
            // currentMessageNextIndex.
            var msg = mkMessage(buffer.slice(currentMessageStartIndex, currentMessageNextIndex))

            // clear the buffers
            currentMessageStartIndex until currentMessageNextIndex map clearBufferSlot
            msg
          }
        }
        onMessage(resp)
      }
    }
    // A partly received message keeps the buffer from resetting.
    if (currentMessageStartIndex == buffer.length) {
      buffer.clear()
      messageLengths.clear()
      // Example: after draining 5 slots from start 10, segment 15 maps to slot 0.
      segmentStartNumber += currentMessageStartIndex
      currentMessageStartIndex = 0
      currentMessageNextIndex = 0
    }
  }

  private def checkSegmentOrder(bufferIndex: Int) {
    if (bufferIndex == currentMessageNextIndex) {
      lastMissedSegmentTime = NO_MISSED_SEGMENTS
    }
    else {
      if(lastMissedSegmentTime == NO_MISSED_SEGMENTS) {
        lastMissedSegmentTime = System.currentTimeMillis()
      }

      // With next slot 2 and limit 3, slot 6 is rejected but slot 5 is accepted.
      if (bufferIndex - currentMessageNextIndex > maxSegmentsOutstanding) {
        throw new ConcurrentSegmentBufferException(TOO_MANY_SEGMENTS_MISSING)
      }
    }
  }

  private def ensureMinimumBuffers(buffers: Int) {
    while (buffer.length <= buffers) {
      buffer.append(null.asInstanceOf[T])
      messageLengths.append(-1)
    }
  }

  private def startingBufferIndex(segmentNum : Int, numSegments : Int) : Int  = {
    if (numSegments > maxSegments) {
      throw new ConcurrentSegmentBufferException(MAX_SEGMENTS_ERROR)
    }
    val bufferIndex = segmentNum - segmentStartNumber
    // A negative index is a segment already delivered; a filled slot is one already stored.
    if (bufferIndex < 0
      || bufferIndex < buffer.length && buffer(bufferIndex) != null
    ) {
      throw new ConcurrentSegmentBufferException(DUPLICATE_SEGMENT)
    }

    bufferIndex
  }
}
