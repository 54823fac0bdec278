package com.firebase.util.memory

/**
 * Something that can estimate how many bytes of heap it holds, itself included.
 */
trait MemorySize {
  def memorySize(): Long
}

/**
 * Rough heap costs of the objects we account for, assuming a 64-bit JVM (16 byte object headers,
 * 8 byte references, 8 byte alignment).
 */
object MemorySize {
  final val PointerSize = 8L
  final val ObjectHeader = 16L
  final val ArrayShallow = ObjectHeader + 8L
  /** header + cached hash + reference to the char array */
  final val StringShallow = ObjectHeader + 8L + PointerSize

  /** header + value, rounded up to the alignment */
  final val SnapshotLongNodeShallow = ObjectHeader + 8L
  final val SnapshotDoubleNodeShallow = ObjectHeader + 8L
  final val SnapshotBooleanNodeShallow = ObjectHeader + 8L
  /** header + reference to the byte array + the array itself without its contents */
  final val SnapshotStringNodeShallow = ObjectHeader + PointerSize + ArrayShallow
  /** header + reference to the type name + reference to the priority option */
  final val SnapshotDeferredValueNodeShallow = ObjectHeader + 2 * PointerSize
  /** header + reference to the children */
  final val SnapshotChildrenNodeShallow = ObjectHeader + PointerSize
  /** header + two references (by key, indexes) + four long counters */
  final val SnapshotChildrenShallow = ObjectHeader + 2 * PointerSize + 4 * 8L
  /** header + value, children and sizer references + the cached size */
  final val TreeShallow = ObjectHeader + 3 * PointerSize + 8L

  def stringSizer(s: String): Long = align(StringShallow) + align(ArrayShallow + 2L * s.length)

  def stringSizer(bytes: Array[Byte]): Long = align(bytes.length.toLong)

  /**
   * A priority costs the Some wrapping it (header + reference) plus the priority leaf itself.
   */
  def prioritySize(priority: Option[MemorySize]): Long = priority match {
    case Some(pri) => ObjectHeader + PointerSize + pri.memorySize()
    case None => 0L
  }

  def align(bytes: Long): Long = (bytes + 7L) & ~7L
}
