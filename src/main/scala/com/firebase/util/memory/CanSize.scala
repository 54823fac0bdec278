package com.firebase.util.memory

/**
 * Type class estimating the heap size of values of type T.
 */
trait CanSize[-T] {
  def sizeOf[B <: T](obj: B): Long
}

/**
 * For values whose size we do not track: counts only the reference to them.
 */
object CanSizeAnythingIncorrectly extends CanSize[Any] {
  def sizeOf[B <: Any](obj: B): Long = MemorySize.PointerSize
}
