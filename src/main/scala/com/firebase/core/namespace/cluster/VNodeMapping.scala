package com.firebase.core.namespace.cluster

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import com.firebase.core.util.Hostname
import com.firebase.util.collections.ConsistentHashMap

/** Given a namespace, map it onto responsible VNodes.
  *
  */
sealed trait VNodeMapping {
  /** Returns the primary owner of a given namespace (per the particular VNodeMapping).
    *
    * @param ns the namespace to lookup
    * @return primary owner VNode of the namespace
    */
  def owner(ns: String): VNode

  /** The set of VNodes represented in this particular mapping. */
  def range: Set[VNode]
}

object VNodeMapping {
  /** The number of hash bits we want for the range based mapping. */
  val hashBits = 11

  val currentMapping : VNodeMapping = RangeBasedMapping(MD5BasedMapping.hash, hashBits)
}

object LegacyHashRing {
  private val NUM_REPLICAS_FOR_HASH = 15

  // Locally defined hashing function.
  private def hashFn(hostname: Hostname) = hostname.hash

  // Hostnames don't make a copy of themselves, so we need a scheme to make unique copies
  private[this] def copyFn(hostname: Hostname, i: Int): Hostname = {
    // Appending the index gives each replica its own name and hash, placing NUM_REPLICAS_FOR_HASH
    // points per server.
    new Hostname(hostname.name + i)
  }

  def newHashRing(serversInRotation: Set[Hostname]) = {
    new ConsistentHashMap[Hostname](copyFn _, hashFn _, NUM_REPLICAS_FOR_HASH, serversInRotation)(Hostname.ordering)
  }
}

/**
  * Legacy mapping backed by a consistent hash ring over the servers in rotation.
  */
case class LegacyHashRing(serversInRotation: Set[Hostname]) extends VNodeMapping {
  if (serversInRotation.isEmpty) throw new Exception("Cluster config does not include any servers in rotation!")

  val hashRing = LegacyHashRing.newHashRing(serversInRotation)
  def range = serversInRotation.map(_.name).map(fromStr)
  /**
   * Wrapping the namespace in a Hostname hashes it with the same hashFn as the ring points.
   */
  def owner(ns: String) = fromStr(hashRing.get(new Hostname(ns)).name)
}

/** Assumes nodes owns a range of hashes, and hash ranges do not wrap. Vnodes should be dense. */
case class RangeBasedMapping(rawHashFn: String => Int, hashBits: Int) extends VNodeMapping {
  require(hashBits >= 0)
  // Keeps 1 << hashBits within Int.
  require(hashBits < 32)
  private val mask : Int = (1 << hashBits) - 1
  private val numNodes : Int = mask + 1

  override def range : Set[VNode] =
    (0 until numNodes).view
      .map(_.toString)
      .map(fromStr)
      .toSet

  override def owner(ns: String) : VNode = {
    // Keeps only the low hashBits bits, so the result is never negative and falls in 0 until
    // numNodes; with 11 bits the mask is 2047 and owners are "0" to "2047".
    val vnode = mask & rawHashFn(ns)
    fromStr(vnode.toString)
  }
}

object MD5BasedMapping {
  def hash(ns: String) =
    // Reads the first four MD5 digest bytes big-endian, so a namespace maps to the same value on
    // every JVM.
    ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(ns.getBytes(StandardCharsets.UTF_8))).getInt()
}

class MD5BasedMapping(override val hashBits: Int) extends RangeBasedMapping(MD5BasedMapping.hash, hashBits)

trait CompositeMapping extends VNodeMapping {
  val left : VNodeMapping
  val right : VNodeMapping
  override def range : Set[VNode] =
    // Every left and right pair, so the size is left.range.size times right.range.size.
    left.range.flatMap((first: VNode) => right.range.map((second: VNode) => concatenate(first, second)))
  def concatenate(first: VNode, second: VNode) : VNode
  def groupedByRight : Map[VNode, Set[VNode]] = {
    right.range.map((second: VNode) => {
      val lefts = left.range.map((first: VNode) => concatenate(first, second))
      second -> lefts
    }).toMap
  }
  def groupedByLeft : Map[VNode, Set[VNode]] = {
    left.range.map((first: VNode) => {
      val rights = right.range.map((second: VNode) => concatenate(first, second))
      first -> rights
    }).toMap
  }
  override def owner(ns: String) = concatenate(left.owner(ns), right.owner(ns))
}

case class GeneralCompositeMapping(left : VNodeMapping, right : VNodeMapping) extends CompositeMapping {
  override def concatenate(first: VNode, second: VNode) : VNode = {
    // Prefixing the left part's length keeps pairs apart that would otherwise join to the same
    // text: ("1","23") gives "1#123" and ("12","3") gives "2#123".
    fromStr(first.length + "#" + first + second)
  }
}

case class SeparatorBasedCompositeMapping(separator: Char, left : VNodeMapping, right : VNodeMapping) extends CompositeMapping {
  // Both ranges are checked once here, so each joined VNode splits back into one pair at its
  // separator.
  require(left.range.forall(!_.contains(separator)) && right.range.forall(!_.contains(separator)), message = "The separator must not be in the ranges.")
  def concatenate(first: VNode, second: VNode) : VNode = {
    fromStr(first + separator + second)
  }
}
