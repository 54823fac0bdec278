package com.firebase.server.realtime.longpolling.messages

import java.nio.charset.StandardCharsets._

import io.netty.buffer.{ByteBuf, Unpooled}

/**
  * A specialized Base64 encoder/decoder.
  */
object CustomBase64 {

  final private[this] val alphabet: Array[Byte] = Array(
    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
    'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
    'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y',
    'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '_', '.'
  ) map (_.toByte)

  // Sanity check
  assume(alphabet.length < 127)

  final private[this] val reverseAlphabet: Array[Byte] = {
    val map = new Array[Byte](256)

    // Starting at Byte.MinValue and stopping when the increment wraps back to it visits all 256
    // byte values once.
    var i = Byte.MinValue
    do {
      // Bytes outside the alphabet get -1 from indexOf, which decode rejects. '.' maps to 64, the
      // padding marker.
      map(i.toInt & 0xFF) = alphabet.indexOf(i).toByte; i = (i + 1).toByte
    } while (i != Byte.MinValue)

    map
  }

  /**
    * Encodes a buffer in a variant of Base64 designed for use in URIs.
    * <ul>
    * <li>Pads to a multiple of four bytes with "." instead of "=".
    * <li>Avoids use of "+" and "/", replacing them with "-" and "_".
    * </ul>
    *
    * @param input A buffer.
    * @return A base64 encoded representation of the buffer.
    */
  def encode(input: ByteBuf): ByteBuf = {
    val output = Unpooled.buffer()

    while (input.isReadable) {
      val byte1 = input.readUnsignedByte()

      val haveByte2 = input.isReadable
      val byte2 = if (haveByte2) input.readUnsignedByte() else 0

      val haveByte3 = input.isReadable
      val byte3 = if (haveByte3) input.readUnsignedByte() else 0

      val outByte1 = byte1 >> 2
      val outByte2 = ((byte1 & 0x3) << 4) | (byte2 >> 4)
      var outByte3 = ((byte2 & 0xF) << 2) | (byte3 >> 6)
      var outByte4 = byte3 & 0x3F
      // Index 64 is '.', so a short final group is padded. One input byte 0xFF encodes as "_w..".
      if (!haveByte3) {
        outByte4 = 64
        if (!haveByte2) {
          outByte3 = 64
        }
      }

      output.writeByte(alphabet(outByte1))
      output.writeByte(alphabet(outByte2))
      output.writeByte(alphabet(outByte3))
      output.writeByte(alphabet(outByte4))
    }

    output
  }

  /**
    * Decodes a buffer in a variant of Base64 designed for use in URIs.
    * <ul>
    * <li>Pads to a multiple of four bytes with "." instead of "=".
    * <li>Avoids use of "+" and "/", replacing them with "-" and "_".
    * </ul>
    *
    * @param input A buffer.
    * @return A decoded representation of the buffer.
    */
  def decode(input: ByteBuf): ByteBuf = {
    val output = Unpooled.buffer()

    // Marked so a failure can report the input from where decoding began.
    input.markReaderIndex()

    while (input.isReadable) {
      val byte1 = reverseAlphabet(input.readUnsignedByte())

      val haveByte2 = input.isReadable
      val byte2 = if (haveByte2) reverseAlphabet(input.readUnsignedByte()) else 0

      val haveByte3 = input.isReadable
      // A missing third or fourth character is treated as padding.
      val byte3 = if (haveByte3) reverseAlphabet(input.readUnsignedByte()) else 64

      val haveByte4 = input.isReadable
      val byte4 = if (haveByte4) reverseAlphabet(input.readUnsignedByte()) else 64

      if (byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1) {
        input.resetReaderIndex()

        // Dump at most 1KiB
        val maxSize =
          if (input.readableBytes < 1024) input.readableBytes
          else 1024

        throw new IllegalArgumentException(
          "Invalid base64 encoded buffer: " +
            input.toString(input.readerIndex, maxSize, UTF_8)
        )
      }

      output.writeByte((byte1 << 2) | (byte2 >> 4))

      // Each padding character drops one output byte: two data characters yield one byte, three
      // yield two.
      if (byte3 != 64) {
        output.writeByte(((byte2 << 4) & 0xF0) | (byte3 >> 2))

        if (byte4 != 64) {
          output.writeByte(((byte3 << 6) & 0xC0) | byte4)
        }
      }
    }

    output
  }

}
