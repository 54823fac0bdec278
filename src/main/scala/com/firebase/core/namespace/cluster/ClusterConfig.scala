package com.firebase.core.namespace.cluster

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

import com.firebase.core.namespace.cluster.MD5BasedMapping.hash
import com.firebase.core.persistence.{ClusterPersistenceLayer, OwnershipOverride}
import com.firebase.core.util.Hostname
import com.firebase.util.collections.FbArrayBuffer
import com.firebase.util.data.HashHelpers.BufferedShaHasher
import com.firebase.util.logging.Logging

import scala.collection.immutable.SortedMap
import scala.collection.mutable.ArrayBuilder

/**
  * A vnode topology together with the namespace overrides that take precedence over it.
  */
case class ClusterConfig(virtualTopology: VirtualTopology, overrides: SortedMap[String, Hostname])

object ClusterConfig extends Logging {

  def buildOverrideMap(clusterPersistenceLayer: ClusterPersistenceLayer): SortedMap[String, Hostname] =
    OwnershipOverride.toMap(clusterPersistenceLayer.readOverrides())

  /**
    * Thread-locals for a utility which allows us to compute the sha1 of a string, while
    * avoiding excessive allocations: each thread reuses its own buffered hasher.
    */
  private object HashHelpers {

    trait HashBuilder {
      def append(s: CharSequence): Unit
      def append(c: Char): Unit
      private[HashHelpers] def reset(): Unit
      private[HashHelpers] def result(): String
    }

    private val hashBuilder: ThreadLocal[HashBuilder] =
      new ThreadLocal[HashBuilder] {
        override def initialValue(): HashBuilder = {
          new HashBuilder {
            private val digest = new BufferedShaHasher()
            private val byte20: Array[Byte] = new Array[Byte](20)
            override def reset(): Unit = digest.reset()
            override def result(): String = {
              // Digest into our own reusable 20 byte buffer rather than allocating a fresh one
              // on every call.
              digest.digest(byte20, 0, byte20.length)
              // The 20 digest bytes always encode to a 28-character Base64 string, and that fresh
              // String keeps reuse of byte20 invisible to callers.
              Base64.getEncoder.encodeToString(byte20)
            }
            override def append(s: CharSequence): Unit = {
              val len = s.length()
              var i = 0
              while (i < len) {
                digest.update(s.charAt(i).toByte)
                i += 1
              }
            }
            override def append(c: Char): Unit = {
              // Our inputs are all ascii, so truncating to a byte is enough
              digest.update(c.toByte)
            }
          }
        }
      }

    /**
     * Resets before running the block, so state left by an earlier call on this thread cannot leak
     * in. The builder is shared per thread, so the block must not call withHashBuilder itself.
     */
    def withHashBuilder(block: HashBuilder => Unit): String = {
      val bldr = hashBuilder.get()
      bldr.reset()
      block(bldr)
      bldr.result()
    }
  }

  // Orders vnodes by their numeric value.
  object VNodeOrdering extends Ordering[VNode] {
    override def compare(x: VNode, y: VNode): Int = x.toInt - y.toInt
  }

  // Used to provide stability to our nginx overrides computation.
  object NginxOverridesOrdering extends Ordering[(String, Hostname)] {
    override def compare(left: (String, Hostname), right: (String, Hostname)): Int = {
      val ((leftNs, _), (rightNs, _)) = (left, right)
      val hashCmp = Integer.compare(hash(leftNs), hash(rightNs))
      if (hashCmp == 0) {
        // At the expense of consistency with equality, we'll skip the Hostname comparison
        leftNs.compareTo(rightNs)
      } else hashCmp
    }
  }

  def computeHash(virtualTopology: VirtualTopology,
                  overrides: SortedMap[String, Hostname]): String = {
    HashHelpers.withHashBuilder { hashBuilder =>
      hashBuilder.append("assignments:")
      // Assignment keys are not hashed, only the vnode names in the order foreach2 visits them.
      virtualTopology.assignments.foreach2 {
        case (_, vnode) =>
          hashBuilder.append(vnode.nss.name)
          hashBuilder.append(',')
      }
      hashBuilder.append("overrides:")
      overrides.foreach {
        case (ns, hostname) =>
          hashBuilder.append(ns)
          hashBuilder.append(',')
          hashBuilder.append(hostname.name)
          hashBuilder.append(',')
      }
    }
  }

  /**
   * Digests one "ns hostname\n" line per override, e.g. "a h1\n"; an empty map still digests the
   * empty input.
   */
  def hashOverrides(overrides: SortedMap[String, Hostname]): String = {
    // Don't count on the underlying scala collection for consistent ordering; sort explicitly
    // using the nginx ordering.
    val b = new ArrayBuilder.ofByte()
    val list = new FbArrayBuffer[(String, Hostname)]()
    list ++= overrides.iterator
    list.sort(NginxOverridesOrdering)
    list.foreach {
      case (ns, hostname) =>
        b ++= ns.getBytes(StandardCharsets.US_ASCII)
        b += ' '.toByte
        b ++= hostname.name.getBytes(StandardCharsets.US_ASCII)
        b += '\n'.toByte
    }
    // "%02x" keeps leading zeros, so the 16 MD5 bytes always give 32 hex characters.
    MessageDigest.getInstance("MD5").digest(b.result()).map("%02x".format(_)).mkString
  }

  /**
   * Sorting by key makes the hash independent of map iteration order. Keys themselves are not
   * hashed, so {2->b, 1->a} hashes "a\nb\n".
   */
  def computeVNodeMappingHash(topology: VirtualTopology): String = {
    // TODO: Stupid to buffer to a bouncy bouncy byte array, but baby steps
    val b = new ArrayBuilder.ofByte()
    topology.assignments.toArray
      .sortBy(_._1.toInt)
      .view
      .map(_._2.nss)
      .foreach { s =>
        b ++= s.name.getBytes(StandardCharsets.US_ASCII)
        b += '\n'.toByte
      }
    MessageDigest.getInstance("MD5").digest(b.result()).map("%02x".format(_)).mkString
  }

}
