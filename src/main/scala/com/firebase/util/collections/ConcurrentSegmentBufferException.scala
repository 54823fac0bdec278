/*
 * Signals a rejected segment: a duplicate, too many segments in a message, or too many
 * outstanding.
 */
package com.firebase.util.collections

class ConcurrentSegmentBufferException(msg: String) extends Exception(msg)
