/*
 * Turns values of many types into DataSnapshotNode trees through type-class writers that callers
 * usually get implicitly. Leaf writers wrap Long, Int, String and Boolean values, and mapWriter
 * builds an object node by writing each map value with the value type's writer. viaWriter renders
 * a value at the call site, so label can combine fields of different types into one object node.
 */
package com.firebase.util.prettyprint

import com.firebase.util.data.{DataSnapshotNode, SnapshotChildrenNode, SnapshotChildrenParsingBuilder}
import com.firebase.util.data.SnapshotLeafNode.{BooleanLeaf, LongLeaf, StringLeaf}
import com.firebase.util.encoding.json.{JSONEncoder, JSONFeature, PrettyPrint}
import com.firebase.util.encoding.snapshot.{CollapseArrays, SnapshotFeature}

trait DebugWriter[T] {
  outer =>

  def write(value: T): DataSnapshotNode

  /**
   * Applies f first and then this writer; a Long writer contramapped with a length function writes
   * "abc" as LongLeaf(3).
   */
  def contramap[S](f: S => T): DebugWriter[S] = DebugWriter { s: S => outer.write(f(s)) }
}

object DebugWriter {

  def apply[T](f: T => DataSnapshotNode): DebugWriter[T] = new DebugWriter[T] {
    override def write(value: T): DataSnapshotNode = f(value)
  }

  implicit val longWriter: DebugWriter[Long] = DebugWriter { n: Long => LongLeaf(n, None) }

  implicit val stringWriter: DebugWriter[String] = DebugWriter { x: String => StringLeaf(x, None) }

  implicit val snapWriter: DebugWriter[DataSnapshotNode] = DebugWriter { x => identity(x) }

  implicit val booleanWriter: DebugWriter[Boolean] = DebugWriter { x: Boolean => BooleanLeaf(x, None) }

  /**
   * The Int is widened to Long, so 7 becomes LongLeaf(7).
   */
  private implicit val intWriter: DebugWriter[Int] = DebugWriter { n: Int => LongLeaf(n, None) }

  private implicit val unitWriter: DebugWriter[Unit] = DebugWriter { x: Unit => DataSnapshotNode.EMPTY }

  implicit def mapWriter[T](implicit valueWriter: DebugWriter[T]): DebugWriter[Map[String, T]] = {
    DebugWriter { map: Map[String, T] => obj(map.mapValues { value => valueWriter.write(value) }) }
  }

  /**
   * Adds each pair to the builder in the iteration order of fields, then wraps the builder's
   * result as children.
   */
  def obj[T](fields: Iterable[(String, DataSnapshotNode)]): DataSnapshotNode = {
    val builder = new SnapshotChildrenParsingBuilder
    fields.foreach {
      case (pathFragment, child) => builder += (pathFragment, child)
    }
    new SnapshotChildrenNode(builder.result())
  }

  /** A value already rendered by its writer. */
  class DebugWriteWrapper(val value: DataSnapshotNode)
  def viaWriter[T](t: T)(implicit writer: DebugWriter[T]): DebugWriteWrapper =
    new DebugWriteWrapper(writer.write(t))
  def label(first: (String, DebugWriteWrapper), rest: (String, DebugWriteWrapper)*): DataSnapshotNode =
    obj((first +: rest).map { case (k, v) => k -> v.value })

  /**
   * Encoder set up with the CollapseArrays snapshot feature and pretty-printed JSON output.
   */
  private val DEBUG_ENCODER = {
    val snapshotFeatures = Set[SnapshotFeature](CollapseArrays)
    val jsonFeatures = Set[JSONFeature](PrettyPrint)
    JSONEncoder(snapshotFeatures, jsonFeatures = jsonFeatures)
  }
}
