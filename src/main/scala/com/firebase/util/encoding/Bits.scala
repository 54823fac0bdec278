/*
 * Writes a Long or Double into a byte array as eight big-endian bytes; the Double path reuses the
 * Long path on its raw IEEE 754 bits.
 */
package com.firebase.util.encoding

import java.lang.{Double => JDouble}

object Bits {
  /**
   * Example: 0x0102030405060708L at offset 0 gives bytes 01 02 … 08; the array needs room through
   * offset+7.
   */
  def writeLongBE(l: Long, arr: Array[Byte], offset: Int): Unit = {
    arr(offset)   = (0xffL & (l >> 56)).asInstanceOf[Byte]
    arr(offset+1) = (0xffL & (l >> 48)).asInstanceOf[Byte]
    arr(offset+2) = (0xffL & (l >> 40)).asInstanceOf[Byte]
    arr(offset+3) = (0xffL & (l >> 32)).asInstanceOf[Byte]
    arr(offset+4) = (0xffL & (l >> 24)).asInstanceOf[Byte]
    arr(offset+5) = (0xffL & (l >> 16)).asInstanceOf[Byte]
    arr(offset+6) = (0xffL & (l >>  8)).asInstanceOf[Byte]
    arr(offset+7) = (0xffL & (l >>  0)).asInstanceOf[Byte]
  }
  def writeDoubleBE(d: Double, arr: Array[Byte], offset: Int): Unit = {
    writeLongBE(JDouble.doubleToRawLongBits(d), arr, offset)
  }
}
