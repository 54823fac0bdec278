/*
 * Builds report payloads for Jackson JSON serialization: a payload holds operations, each with
 * labels, an importance and a list of named metric sets. The builder collects metrics from plain
 * Long, Double or Boolean values, turning each into a typed value through the implicit conversion
 * objects. Its result list becomes an operation's metricValueSets. The service types supply a
 * stats name and the report path for the target service.
 */
package com.firebase.server.stats

import java.util.UUID

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import com.firebase.server.stats.ChemistOperation.{Importance, Labels, LowImportance}

import scala.collection.mutable.ListBuffer

/**
 * The builder's value-taking methods always put exactly one value in the list.
 */
case class ChemistMetricValue(@JsonProperty("metricName") name: String,
                              @JsonProperty("metricValues") values: List[ChemistValue])

/**
 * An empty labels map is left out of the JSON, so an unlabeled value writes only its typed field.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
case class ChemistLongValue(@JsonProperty("int64Value") override val value: Long,
                            @JsonProperty("labels") override val labels: Labels = Map.empty) extends ChemistValue

@JsonInclude(JsonInclude.Include.NON_EMPTY)
case class ChemistDoubleValue(@JsonProperty("doubleValue") override val value: Double,
                              @JsonProperty("labels") override val labels: Labels = Map.empty) extends ChemistValue

@JsonInclude(JsonInclude.Include.NON_EMPTY)
case class ChemistBooleanValue(@JsonProperty("boolValue") override val value: Boolean,
                               @JsonProperty("labels") override val labels: Labels = Map.empty) extends ChemistValue

object ChemistLabels {
  /**
   * Duplicate keys keep the last pair, as toMap does: ("a","1"),("a","2") gives a -> 2.
   */
  def apply(kvs: (String, String)*): Labels = kvs.toMap
}

case class ChemistPayload(@JsonProperty("operations") operations: List[ChemistOperation],
                          @JsonProperty("serviceConfigId") serviceConfigId: String)

object ChemistOperation {
  def newBuilder: ChemistMetricValueBuilder = new ChemistMetricValueBuilder

  /**
   * The trait is sealed and only Boolean, Long and Double instances exist, so an Int argument has
   * no conversion and fails to compile; pass 3L rather than 3.
   */
  sealed trait ChemistAnyValConversion[T <: AnyVal] {
    def toChemist(t: T): ChemistValue
  }

  implicit object ChemistBooleanConvertion extends ChemistAnyValConversion[Boolean] {
    override def toChemist(t: Boolean): ChemistValue = ChemistBooleanValue(t)
  }

  implicit object ChemistLongConvertion extends ChemistAnyValConversion[Long] {
    override def toChemist(t: Long): ChemistValue = ChemistLongValue(t)
  }

  implicit object ChemistDoubleConvertion extends ChemistAnyValConversion[Double] {
    override def toChemist(t: Double): ChemistValue = ChemistDoubleValue(t)
  }

  type Importance = String
  val LowImportance: Importance = "LOW"
  val HighImportance: Importance = "HIGH"

  type Labels = Map[String, String]
}

case class ChemistOperation(@JsonProperty("operationName") operationName: String,
                            @JsonProperty("consumerId") consumerId: String,
                            @JsonProperty("startTime") startTime: String,
                            @JsonProperty("endTime") endTime: String,
                            @JsonProperty("labels") labels: Labels,
                            @JsonProperty("metricValueSets") metricValueSets: List[ChemistMetricValue],
                            @JsonProperty("importance") importance: Importance = LowImportance) {

  /**
   * A new UUID is drawn on every construction, including copy(), and it is not a constructor
   * field, so two operations can be equal yet carry different ids.
   */
  @JsonProperty("operationId") val operationId: String = UUID.randomUUID().toString
}

class ChemistMetricValueBuilder {
  private val inner = new ListBuffer[ChemistMetricValue]()

  // Zero-valued numeric metrics are skipped; booleans are always added.
  def addNonZero[T <: AnyVal](name: String, value: T)
                             (implicit ev: ChemistOperation.ChemistAnyValConversion[T]): ChemistMetricValueBuilder = {
    // addNonZero("n", 0L) and addNonZero("n", -0.0) add nothing, since -0.0 == 0D; addNonZero("n",
    // 3L) adds one metric, and a NaN double is added because NaN never equals zero.
    ev.toChemist(value) match {
      case v: ChemistLongValue if v.value == 0L =>
      case v: ChemistLongValue =>
        this += (name, v)
      case v: ChemistDoubleValue if v.value == 0D =>
      case v: ChemistDoubleValue =>
        this += (name, v)
      case v: ChemistBooleanValue =>
        this += (name, v)
    }
    this
  }

  def +=[T <: AnyVal](name: String, value: T)
                     (implicit ev: ChemistOperation.ChemistAnyValConversion[T]): ChemistMetricValueBuilder = {
    // The converted value has no labels.
    this += (name, ev.toChemist(value))
  }

  def +=(name: String, value: ChemistValue): ChemistMetricValueBuilder = {
    // Each call appends a separate entry, so adding the same name twice gives two entries rather
    // than merging them.
    inner += ChemistMetricValue(name, List(value))
    this
  }

  def +=(metricValue: ChemistMetricValue): ChemistMetricValueBuilder = {
    inner += metricValue
    this
  }

  def isEmpty: Boolean = inner.isEmpty

  /**
   * Metrics come back in the order they were added.
   */
  def result(): List[ChemistMetricValue] = inner.result()
}

sealed trait ChemistValue {
  def value: AnyVal
  def labels: Labels
}

/**
  * A Chemist service that stats are reported to.
  */
sealed trait ChemistServiceType {
  def statsName: String
  def endpoint: String
}

/**
  * Chemist Service for RTDBs
  *
  * @param serviceName name of the RTDB service
  */
case class RTDBChemistService(serviceName: String) extends ChemistServiceType {
  override def statsName = "billing"

  /**
   * For serviceName "abc" the path is "/v1/services/abc:report".
   */
  def endpoint: String = s"/v1/services/$serviceName:report"
}

/*
 * Chemist Service for AppCheck
 */
object AppCheckChemistService extends ChemistServiceType {
  override def statsName = "appcheck"
  def endpoint: String = s"/v1/services/firebaseappcheck.googleapis.com:report"
}
