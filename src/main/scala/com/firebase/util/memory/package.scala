package com.firebase.util

package object memory {
  implicit object CanSizeMemorySize extends CanSize[MemorySize] {
    def sizeOf[B <: MemorySize](obj: B): Long = obj.memorySize()
  }
}
