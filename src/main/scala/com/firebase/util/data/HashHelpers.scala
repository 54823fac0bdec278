package com.firebase.util.data

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

import com.firebase.util.collections.path
import com.firebase.util.encoding.snapshot.RangeSnapshotSerializer._
import com.firebase.util.encoding.{Bits, Utf8Encoder}
import com.firebase.util.validate.ValidateLimits

import scala.annotation.tailrec

object HashHelpers {

  /**
    * This class contains various helpers for hashing Jvm and Js Snapshot objects.
    *
    * It can hash both leaf and children nodes. When hashing children nodes, they are assumed to have all children
    * materialized.
    *
    * The common use case of hashing is to encode to a string, so helpers are provided to hash to a base 64 hashes.
    *
    * This class relies heavily on SHA1 Hashing using [MessageDigest], and streams pre-sized byteArrays into the hash
    * using updates.
    *
    * WARNING:
    *
    * This hasher used a thread local hasher and so cannot be persisted across stack frames where executing thread may
    * change.
    */
  private final val sha1Hasher = new ThreadLocal[SnapshotShaHasher] {
    override def initialValue(): SnapshotShaHasher = new SnapshotShaHasher()
  }

  final def hashV1(nodes: Iterator[NamedSnapshot], priority: Option[SnapshotLeafNode[_]]): String = {
    sha1Hasher.get.hashV1(nodes, priority)
  }

  final def hashV1(node: DataSnapshotNode): String = {
    sha1Hasher.get().hashV1(node)
  }

  final def hashForRange(ks: RangeNode , snapToKeySpaceEntry: DataSnapshotNode => RangeNode): String = {
    sha1Hasher.get().rangeHash(ks, snapToKeySpaceEntry)
  }

  final def hashString(str: String): String = {
    sha1Hasher.get().hashString(str)
  }

  private[data] class SnapshotShaHasher {
    final private val sha1: Hasher = new BufferedShaHasher()
    /**
     * Each recursion level gets its own hasher, because a parent's digest is still open while its
     * children are hashed. A tree deeper than MAX_PATH_DEPTH levels indexes past this array and
     * throws.
     */
    final private val sha1ByDepth = Array.fill[Hasher](ValidateLimits.MAX_PATH_DEPTH)(new BufferedShaHasher())
    final private val utf8Encoder = new Utf8Encoder
    final private val keyBytes = new Array[Byte](ValidateLimits.MAX_PATH_LENGTH_BYTES)
    /**
     * A 20-byte SHA-1 digest encodes to ceil(20/3)*4 = 28 Base64 chars, including one '=' of
     * padding.
     */
    final private val maxBase64HashSize = 28
    final private val base64HashBytes = new Array[Byte](maxBase64HashSize)
    final private val byte20 = new Array[Byte](20)
    final private val byte16 = new Array[Byte](16)
    final private val byte8 = new Array[Byte](8)

    // *************
    // * Helpers for hashing raw strings

    def hashString(str: String): String = {
      sha1.update(str.getBytes(StandardCharsets.UTF_8))
      // digest resets sha1, so the next hashString call starts fresh.
      sha1.digest(byte20, 0, 20)
      Base64.getEncoder.encodeToString(byte20)
    }

    // *************
    // * Helpers dealing with LeafNodes

    /**
      * Converts a Double to an byte array with hex encoding without any allocations. This is accomplished
      * by reusing the thread-local byte8 and byte16 arrays. The calling code must never modify or store references to the
      * returned array. The length of the encoded string in bytes is always 16.
      */
    private def doubleToHashBytesUnsafe(d: Double): Array[Byte] = {

      val bytesIn = byte8
      Bits.writeDoubleBE(d, bytesIn, 0)
      val bytesOut = byte16

      var out = 0
      var in = 0
      // Each input byte becomes two lowercase hex chars, high nibble first, giving 16 bytes for 8.
      // For example, 1.0 has the big-endian bits 3ff0000000000000.
      while (in < 8) {
        val value = bytesIn(in) & 0xff
        bytesOut(out) = hexChars(value / 16)
        out += 1
        bytesOut(out) = hexChars(value % 16)
        out += 1
        in += 1
      }
      bytesOut
    }

    // Assumes that the input string is going to be valid unicode after escaping.
    private[data] def hashQuotedString(hasher: Hasher, str: String): Unit = {
      hasher.update(doubleQuoteBytes)
      // TODO: Should we worry about unicode escape sequences here (e.g.: "\u2014")
      val quoted = {
        var quoted = str
        // Backslashes are escaped before quotes. In the other order, the backslash added for a
        // quote would be doubled, so a"b would give a\\"b instead of a\"b.
        if (str.indexOf('\\') != -1) {
          // escape existing backslashes
          quoted = quoted.replace("\\", "\\\\")
        }
        if (str.indexOf('\"') != -1) {
          // escape quotes
          quoted = quoted.replace("\"", "\\\"")
        }
        quoted
      }
      // The escaped string is assumed to fit in keyBytes, which is sized to MAX_PATH_LENGTH_BYTES.
      val len = utf8Encoder.writeString(quoted, keyBytes)
      hasher.update(keyBytes, 0, len)
      hasher.update(doubleQuoteBytes)
    }

    private[data] def hashQuotedString(hasher: Hasher, str: Array[Byte]): Unit = {
      hasher.update(doubleQuoteBytes)
      val len = str.length
      var i = 0
      while (i < len) {
        // Byte-level matching is sound for UTF-8, because every byte of a multi-byte sequence is
        // 0x80 or above and never equals a backslash or a quote.
        str(i) match {
          case '\\' =>
            // escape existing backslashes
            hasher.update(escapeByte)
            hasher.update(escapeByte)
          case '\"' =>
            // escape quotes
            hasher.update(escapeByte)
            hasher.update('\"'.toByte)
          case b =>
            hasher.update(str(i))
        }
        i += 1
      }
      hasher.update(doubleQuoteBytes)
    }

    /**
      * String leaf values are quoted and escaped only when `quoteStrings` is set; otherwise their raw bytes are
      * hashed and the caller is responsible for any quoting.
      */
    private def hashLeafValue(node: SnapshotLeafNode[_ <: Any], hasher: Hasher, quoteStrings: Boolean): Unit = {
      // The priority is hashed before the value as "priority:<value>:" and uses the same quoting
      // mode.
      node.priority.foreach { priorityLeaf =>
        hasher.update(priorityBytes)
        hashLeafValue(priorityLeaf.asLeafNode, hasher, quoteStrings)
        hasher.update(colonBytes)
      }
      node match {
        case b: SnapshotBooleanNode =>
          if (b.value) hasher.update(booleanTrueBytes) else hasher.update(booleanFalseBytes)
        case d: SnapshotDoubleNode =>
          hasher.update(numberBytes)
          hasher.update(doubleToHashBytesUnsafe(d.value))
        case l: SnapshotLongNode =>
          hasher.update(numberBytes)
          // Longs are hashed as doubles, so both numeric node types hash alike
          hasher.update(doubleToHashBytesUnsafe(l.value.toDouble))
        case s: SnapshotStringNode =>
          hasher.update(stringBytes)
          if (quoteStrings) {
            hashQuotedString(hasher, s.value)
          } else {
            hasher.update(s.value)
          }
        case _: SnapshotDeferredValueNode => throw new IllegalArgumentException("Can't hash SnapshotDeferredValueNode")
      }
    }

    // **********
    // * Hashers that must split snapshots into sub-snapshots and use rabbit hole logic

    /**
      * Hashes a node; children nodes are split into a list of named children along with an optional priority.
      *
      * Note: This is not tail-recursive, and so stack overflows can be an issue.
      */
    def hashV1(node: DataSnapshotNode): String = {
      // A SnapshotNullNode gives length 0, so the result is the empty string.
      base64String(base64HashBytes, hashV1Unsafe(node, 0))
    }

    /**
      * NOTE: This hasher is NOT tail recursive.
      *
      * This implements the `hashV1` interface, where leaves nodes are returned as leaf hashes
      * without wrappers
      */
    private def hashV1Unsafe(node: DataSnapshotNode, level: Int): Int = {
      node match {
        case s: SnapshotChildrenNode =>
          assert(s.children.isIndexed(PriorityIndex), "The priority index must be defined for hashing")
          val priority = if (s.hasChild(path.Priority)) {
            s.getChild(path.Priority) match {
              case l: SnapshotLeafNode[_] => Some(l)
              case n => throw new IllegalStateException("Invalid node found as priority: " + n)
            }
          } else {
            None
          }

          hashV1Unsafe(s.children.iterator(PriorityIndex), priority, level)
        case l: SnapshotLeafNode[_] =>
          val hasher = sha1ByDepth(level)

          // In V1, string leaves hash their raw bytes without quotes or escapes.
          hashLeafValue(l, hasher, quoteStrings = false)
          // digest resets this depth's hasher, so the next sibling at the same level starts clean.
          hasher.digest(byte20, 0, 20)
          Base64.getEncoder.encode(byte20, base64HashBytes)
        case SnapshotNullNode => 0
      }
    }

    /**
      * Hashes a children node by splitting it into a list of named children along with an optional priority.
      *
      * Note: This is not tail-recursive, and so stack overflows can be an issue.
      */
    def hashV1(nodes: Iterator[NamedSnapshot], priority: Option[SnapshotLeafNode[_]]): String = {
      base64String(base64HashBytes, hashV1Unsafe(nodes, priority, 0))
    }

    /**
      * NOTE: This hasher is NOT tail recursive.
      *
      * This implements the `hashV1` interface, where any children nodes are returned as hashes
      * without wrappers
      */
    private def hashV1Unsafe(nodes: Iterator[NamedSnapshot], priority: Option[SnapshotLeafNode[_]], level: Int): Int = {
      val hasher = sha1ByDepth(level)

      priority.foreach { snap =>
        hasher.update(priorityBytes)
        hashLeafValue(snap, hasher, quoteStrings = false)
        hasher.update(colonBytes)
      }

      nodes.foreach {
        case NamedSnapshot(key, node) =>
          key match {
            case path.Priority =>
              // The priority child was already hashed up front from `priority`, so here it is only
              // checked for agreement and skipped.
              assert(priority.contains(node), " expected priority of " + priority + ", got priority of " + node)
            case _ =>

              // The child's Base64 hash lands in the shared base64HashBytes. It must be fed to
              // this level's hasher before the next sibling or the final digest overwrites it.
              val hashLength = hashV1Unsafe(node, level + 1)
              // A length of 0 comes only from SnapshotNullNode, so null children add nothing, not
              // even their key.
              if (hashLength > 0) {
                hasher.update(colonBytes)
                val len = utf8Encoder.writeString(key, keyBytes)
                hasher.update(keyBytes, 0, len)
                hasher.update(colonBytes)
                hasher.update(base64HashBytes, 0, hashLength)
              }
          }
      }
      hasher.digest(byte20, 0, 20)
      Base64.getEncoder.encode(byte20, base64HashBytes)
    }

    /**
      * Hashes a tree of range nodes, similar to hashV1.
      */
    def rangeHash(ks: RangeNode, snapToKeySpaceEntry: DataSnapshotNode => RangeNode): String = {

      // The whole range tree streams into this single hasher, with no per-level digests. The
      // output looks like ("k":(...),"k2":(...)).
      val hasher = sha1ByDepth(0)
      hasher.update(leftParenBytes)

      /**
        * Helper method to hash a list of named children. This is used for both CompleteChildrenNode and SplitNode, since
        * they both have a list of named children.
        */
      def hashChildren(children: Iterator[(String, RangeNode)], hasher: Hasher): Unit = {
        var first = true
        children.foreach {
          case (key, child) =>
            // Commas go only between children, never before the first.
            if (!first) {
              hasher.update(commaBytes)
            }
            first = false

            hashQuotedString(hasher, key)

            hasher.update(colonLeftParenBytes)
            rec(child)
            hasher.update(rightParenBytes)
        }
      }

      /**
        * The core loop of this hashing algorithm.
        */
      def rec(ks: RangeNode): Unit = {
        ks match {
          // An empty node contributes nothing, so an empty range hashes the bytes "()".
          case EmptyRangeNode => // nothing to hash

          case Leaf(leaf) =>
            hashLeafValue(leaf, hasher, quoteStrings = true)
          case CompleteChildrenNode(children) =>
            // Children are taken in key order and converted lazily as the iteration proceeds.
            val iterator = children.byKey.iterator.map {
              case (key, child) => (key, snapToKeySpaceEntry(child))
            }
            hashChildren(iterator, hasher)
          case SplitNode(children) =>
            hashChildren(children.iterator, hasher)
        }
      }

      rec(ks)
      hasher.update(rightParenBytes)

      hasher.digest(byte20, 0, 20)
      val len = Base64.getEncoder.encode(byte20, base64HashBytes)
      base64String(base64HashBytes, len)
    }

    private def base64String(bytes: Array[Byte], numBytes: Int): String = {
      new String(base64HashBytes, 0, numBytes, StandardCharsets.US_ASCII)
    }
  }

  /**
    * This interface allows for incremental secure hashing. There are convenience methods to avoid allocation in the
    * common use case.
    */
  sealed trait Hasher {
    def update(byte: Byte)

    def update(bytes: Array[Byte])

    /**
      * Update the hasher with bytes.
      *
      * @param bytes  The bytes to copy from.
      * @param offset The offset in the byte array to start copying from
      * @param length The number of bytes to copy.
      */
    def update(bytes: Array[Byte], offset: Int, length: Int)

    /**
      * Returns the digest and resets the hasher to its initial state.
      */
    def digest(): Array[Byte]

    /**
      * Fills the `outBuffer` with the digest. It returns the number of bytes written. The hasher is reset
      * to the initialState in the case of success. If an exception is thrown, this method may or may not
      * have reset the hasher state.
      */
    def digest(outBuffer: Array[Byte], offset: Int, length: Int): Int

    /**
      * Resets the hasher to it's initial state.
      */
    def reset()
  }

  /**
    * Implements an incremental hasher that buffers up to `sha1HashBlockSize` bytes before passing them
    * to the underlying sha1 digest.
    */
  class BufferedShaHasher extends Hasher {
    private final val sha1 = MessageDigest.getInstance("SHA-1")
    private final val sha1HashBlockSize = 512
    final val buffer = new Array[Byte](sha1HashBlockSize)
    final var size: Int = 0

    override def update(byte: Byte): Unit = {
      // A single-byte write flushes as soon as the buffer reaches 512 bytes, so the next write
      // always has room.
      buffer(size) = byte
      size += 1
      if (size >= sha1HashBlockSize) {
        internalUpdate()
      }
    }

    override def update(bytes: Array[Byte]): Unit = {
      update(bytes, 0, bytes.length)
    }

    @tailrec
    final override def update(bytes: Array[Byte], offset: Int, length: Int): Unit = {
      // The comparison is strict, so a write that exactly fills the buffer goes to the else branch
      // and flushes at once. The buffer is never left holding 512 bytes.
      if (length + size < sha1HashBlockSize) {
        System.arraycopy(bytes, offset, buffer, size, length)
        size += length
      }
      else {
        // Only enough bytes to fill the block are copied, and the rest is handled by the recursive
        // call. For example, with size 500 and length 30, 12 bytes are copied, flushed, and then
        // 18 remain.
        val toCopy = sha1HashBlockSize - size
        System.arraycopy(bytes, offset, buffer, size, toCopy)
        size += toCopy
        internalUpdate()
        update(bytes, offset + toCopy, length - toCopy)
      }
    }

    def internalUpdate(): Unit = {
      if (size > 0) {
        sha1.update(buffer, 0, size)
        size = 0
      }
    }

    override def digest(outBuffer: Array[Byte], offset: Int, length: Int): Int = {
      // Bytes still in the buffer must reach the digest first, or they would be left out of the
      // hash.
      internalUpdate()
      sha1.digest(outBuffer, offset, length)
    }

    override def digest(): Array[Byte] = {
      internalUpdate()
      sha1.digest()
    }

    override def reset(): Unit = {
      // Buffered bytes that were never flushed are dropped along with the digest state.
      size = 0
      sha1.reset()
    }
  }

  final private val colonBytes = ":".getBytes(StandardCharsets.UTF_8)
  final private val colonLeftParenBytes = ":(".getBytes(StandardCharsets.UTF_8)
  final private val doubleQuoteBytes = "\"".getBytes(StandardCharsets.UTF_8)
  final private val commaBytes = ",".getBytes(StandardCharsets.UTF_8)
  final private val leftParenBytes = "(".getBytes(StandardCharsets.UTF_8)
  final private val rightParenBytes = ")".getBytes(StandardCharsets.UTF_8)
  final private val priorityBytes = "priority:".getBytes(StandardCharsets.UTF_8)
  final private val numberBytes = "number:".getBytes(StandardCharsets.UTF_8)
  final private val stringBytes = "string:".getBytes(StandardCharsets.UTF_8)
  final private val booleanTrueBytes = "boolean:true".getBytes(StandardCharsets.UTF_8)
  final private val booleanFalseBytes = "boolean:false".getBytes(StandardCharsets.UTF_8)
  final private val escapeByte: Byte = '\\'
  final private val hexChars: Array[Byte] = "0123456789abcdef".getBytes(StandardCharsets.UTF_8)
}
