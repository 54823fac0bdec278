/*
 * Turns REST request parameters into validated query, shallow-keys query, timeout and write-option
 * values, returning each problem as an Error inside Result instead of throwing. queryFromParams
 * drives the main path: parseOrderBy picks an index, parseBounds reads the start and end
 * constraints against that index, and then the timeout and the limit are parsed, with the first
 * Error ending the chain. A constraint is JSON text: a primitive, optionally followed by a comma
 * and a JSON string key name that breaks ties. parseKeysQuery serves shallow GETs and
 * parseWriteOptions serves writes, each on its own.
 */
package com.firebase.util.rest

import com.firebase.core.metadata.WriteSizeLimit
import com.firebase.core.namespace.WriteOptions
import com.firebase.core.persistence.data.QuerySettings
import com.firebase.core.security._
import com.firebase.core.stats.NamespaceStats
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.rest.REST_ENCODER
import com.firebase.util.collections.path.Path
import com.firebase.util.data._
import com.firebase.util.encoding.Ints
import com.firebase.util.misc.FeatureFlags
import com.firebase.util.result.{Error, Result, TryConversion, Value}
import com.firebase.util.validate.ValidateKey
import java.nio.charset.StandardCharsets
import java.util
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.{Success, Try}

/**
 * Helpers for query-params
 */
object RestQueryHelper {
  /* Query keys */
  private val START_AFTER = "startAfter"
  private val START_AT = "startAt"
  private val END_AT = "endAt"
  private val END_BEFORE = "endBefore"
  private val EQUAL_TO = "equalTo"
  private val ORDER_BY = "orderBy"
  private val LIMIT_TO_LAST = "limitToLast"
  private val LIMIT_TO_FIRST = "limitToFirst"
  private val TIMEOUT = "timeout"
  private val WRITE_SIZE_LIMIT = "writeSizeLimit"
  private val DISABLE_TRIGGERS = "disableTriggers"

  /* Byte constants for sentinels ($priority, $value, $key) */
  private val ORDER_BY_KEY_SENTINEL = "$key".getBytes(StandardCharsets.UTF_8)
  private val ORDER_BY_PRIORITY_SENTINEL = "$priority".getBytes(StandardCharsets.UTF_8)
  private val ORDER_BY_VALUE_SENTINEL = "$value".getBytes(StandardCharsets.UTF_8)
  /**
   * Separates the index value from the key name inside a constraint, as in startAt=5,"b".
   */
  private val CONSTRAINT_DEFINITION_SPLIT_CHAR = ','

  /* Constraint errors */
  val CONSTRAINT_KEY_FORMAT_ERROR = Error("Constraint key field must be a valid key name")
  val CONSTRAINT_KEY_NOT_VALID_PRIMITIVE_ERROR = Error("Constraint index field must be a JSON primitive")

  /* orderBy errors */
  val ORDER_BY_FORMAT_ERROR = Error("orderBy must be a valid JSON encoded path")
  val ORDER_BY_NOT_DEFINED_ERROR = Error("orderBy must be defined when other query parameters are defined")

  /* limitToFirst errors */
  val LIMIT_TO_FIRST_NOT_INTEGER_ERROR = Error("limitToFirst must be an integer")
  val LIMIT_TO_FIRST_NOT_POSITIVE_ERROR = Error("limitToFirst must be positive")

  /* limitToLast errors */
  val LIMIT_TO_LAST_NOT_INTEGER_ERROR = Error("limitToLast must be an integer")
  val LIMIT_TO_LAST_NOT_POSITIVE_ERROR = Error("limitToLast must be positive")

  /* Constraint combination errors */
  val MORE_THAN_ONE_LIMIT_ERROR = Error("Only one of limitToFirst and limitToLast may be specified")
  val MORE_THAN_ONE_START_ERROR = Error("Only one of startAfter and startAt may be specified")
  val MORE_THAN_ONE_END_ERROR = Error("Only one of endAt and endBefore may be specified")
  val MORE_THAN_ONE_EQUAL_TO_OR_START_END_ERROR = Error("equalTo cannot be specified in addition to startAfter, startAt, endAt, or endBefore")

  /* Timeout parameter errors */
  val TIMEOUT_FORMAT_ERROR = Error(s"timeout must contain length and unit (s/seconds/min/minutes), such as 1s, 2seconds, or 3min")
  val TIMEOUT_TOO_LONG_ERROR = Error(s"timeout must not be longer than ${QuerySettings.MAX_QUERY_TIMEOUT}")
  val TIMEOUT_NOT_POSITIVE_ERROR = Error("timeout must be positive")

  /*
   * Writing parameters errors
   */
  val WRITE_SIZE_LIMIT_ERROR = Error(
    s"$WRITE_SIZE_LIMIT should be one of ${WriteSizeLimit.all.map(_.name).mkString("{", ", ", "}")}")
  /**
   * Unlike the Error values above, this and the next message are plain strings handed to
   * Result.errorIf.
   */
  val DISABLE_TRIGGERS_PERMISSIONS_ERROR = s"Only users with firebasedatabase.instances.update permissions are allowed to specify $DISABLE_TRIGGERS"
  val DISABLE_TRIGGERS_PARSE_ERROR = s"$DISABLE_TRIGGERS should be one of {true, false}"

  /* Shallow mode errors */
  val SHALLOW_LIMIT_TO_LAST_UNSUPPORTED = "limitToLast not supported for with shallow GET"
  val SHALLOW_START_AT_UNSUPPORTED = "startAt not supported for with shallow GET, use startAfter"
  val SHALLOW_END_AT_UNSUPPORTED = "endAt not supported for with shallow GET, use limitToFirst"
  val SHALLOW_ORDER_BY_UNSUPPORTED = "orderBy not supported for with shallow GET, keys are returned in lexicographical order"

  /**
   * Called only when orderBy is absent, so in effect it checks the other seven query keys; any one
   * of them present makes orderBy mandatory, and none present gives an unbounded key-ordered
   * query.
   */
  private def getDefaultIndex(params: HttpRequestParameters): Result[String, IndexDefinition[_]] = {
    assert(Option(params.get(ORDER_BY)).isEmpty)
    if (queryParamsDefined(params)) ORDER_BY_NOT_DEFINED_ERROR
    else Value(KeyIndex)
  }

  /**
   * A key counts as present whenever params.get returns non-null, even with an empty value.
   */
  def queryParamsDefined(params: HttpRequestParameters): Boolean = {
    val startAfter = Option(params.get(START_AFTER))
    val startAt = Option(params.get(START_AT))
    val endAt = Option(params.get(END_AT))
    val endBefore = Option(params.get(END_BEFORE))
    val equalTo = Option(params.get(EQUAL_TO))
    val limitToFirst = Option(params.get(LIMIT_TO_FIRST))
    val limitToLast = Option(params.get(LIMIT_TO_LAST))
    val orderBy = Option(params.get(ORDER_BY))
    startAfter.isDefined || startAt.isDefined || endAt.isDefined || endBefore.isDefined ||
      equalTo.isDefined || limitToFirst.isDefined || limitToLast.isDefined || orderBy.isDefined
  }

  /**
   * anchor is Query.LEFT for limitToFirst and Query.RIGHT for limitToLast, and becomes the query's
   * viewFrom.
   */
  private case class Limit(count: Int, anchor: String)

  /**
   * Both limits present is rejected before any number is parsed. Each value must parse as a
   * base-10 int above zero: limitToFirst=0 gives the not-positive error and limitToFirst=abc the
   * not-integer error. Neither present yields Value(None).
   */
  private def parseLimit(params: HttpRequestParameters, nsStats: NamespaceStats, idx: IndexDefinition[_]): Result[String, Option[Limit]] = {
    val limitToLast = Option(params.get(LIMIT_TO_LAST))
    val limitToFirst = Option(params.get(LIMIT_TO_FIRST))
    (limitToFirst, limitToLast) match {
      case (Some(_), Some(_)) => MORE_THAN_ONE_LIMIT_ERROR
      case (Some(first), None) =>
        Ints.tryParseBase10(first) match {
          case Some(num) if num > 0 => Value(Some(Limit(num, Query.LEFT)))
          case Some(num) if num <= 0 => LIMIT_TO_FIRST_NOT_POSITIVE_ERROR
          case _ => LIMIT_TO_FIRST_NOT_INTEGER_ERROR
        }
      case (None, Some(last)) =>
        Ints.tryParseBase10(last) match {
          case Some(num) if num > 0 => Value(Some(Limit(num, Query.RIGHT)))
          case Some(num) if num <= 0 => LIMIT_TO_LAST_NOT_POSITIVE_ERROR
          case _ => LIMIT_TO_LAST_NOT_INTEGER_ERROR
        }
      case (None, None) => Value(None)
    }
  }

  /*
   * Bounds Parsing
   */
  private def parseIndexPostValue(input: Option[String], malformedInputError: Error[String]): Result[String, Option[DataSnapshotNode]] = {
    input match {
      case None => Value(None)
      case Some(indexPostValue) =>
        REST_ENCODER.parse[SnapAndDepth](indexPostValue) match {
          case Success(SnapAndDepth(node, _, _)) => node match {
            case leaf: SnapshotLeafNode[_] => Value(Some(leaf))
            case SnapshotNullNode => Value(Some(SnapshotNullNode))
            case _ => malformedInputError
          }
          case _ => malformedInputError
        }
    }
  }

  private def parseConstraintName(input: Option[String]): Result[String, Option[String]] = {
    /* Parse the entire part before as a string and then enforce that it's a valid key name */
    input match {
      case None => Value(None)
      case Some(nameInput) => REST_ENCODER.parse[SnapAndDepth](nameInput) match {
        // The name must decode to a JSON string that passes ValidateKey; a number or an invalid
        // key name gets CONSTRAINT_KEY_FORMAT_ERROR.
        case Success(SnapAndDepth(SnapshotStringNode(bytes, _), _, _)) if !ValidateKey.isNotValidToken(bytes) =>
          Value(Some(new String(bytes, StandardCharsets.UTF_8)))
        case _ => CONSTRAINT_KEY_FORMAT_ERROR
      }
    }
  }

  /**
   * Chooses which IndexDefinition parse method a constraint goes through and which extreme name
   * getFallback supplies.
   */
  private sealed trait ConstraintSide
  private case object Start extends ConstraintSide
  private case object End extends ConstraintSide

  /**
   * Only for an exclusive bound with no explicit name does this substitute a tiebreaker: MAX_NAME
   * for startAfter and MIN_NAME for endBefore, so the bound sits past every name sharing that
   * value. Inclusive or named constraints keep their name, which may be None.
   */
  private def getFallback[T](constraintName: Option[String], constraintSide: ConstraintSide, isInclusive: Boolean): Option[String] = {
    if (constraintName.isEmpty && !isInclusive) {
      constraintSide match {
        case Start => Some(NamedSnapshot.MAX_NAME)
        case End => Some(NamedSnapshot.MIN_NAME)
      }
    } else {
      constraintName
    }
  }

  private def parseConstraint[T](idx: IndexDefinition[T], constraint: Option[String], constraintSide: ConstraintSide, isInclusive: Boolean): Result[String, T] = {
    val parseFn: (Option[DataSnapshotNode], Option[String]) => Result[String, T] =
      constraintSide match {
        case Start =>
          (snap: Option[DataSnapshotNode], tiebreaker: Option[String]) => { idx.parseToStartPost(snap, tiebreaker) }
        case End =>
          (snap: Option[DataSnapshotNode], tiebreaker: Option[String]) => { idx.parseToEndPost(snap, tiebreaker) }
      }

    // An absent or empty constraint yields an open bound, since both the value and the tiebreaker
    // are None.
    if (constraint == None || constraint.contains("")) {
      parseFn(None, None)
    } else {
      val param = constraint.get
      // The parser is shared with the readValue call below, so its location afterwards tells how
      // far the leading JSON value reached.
      val parser = REST_ENCODER.getParser(param)
      val typeRef = REST_ENCODER.getTypeRef[SnapAndDepth]
      /* First, try to parse an entire SnapAndDepth. Otherwise,
       * try to find the first comma outside of a JSON string */
      val splitIndex: Int =
        Try(REST_ENCODER.mapper.readValue(parser, typeRef)) match {
          case Success(_) => parser.getCurrentLocation.getColumnNr
          case _ => Math.max(parser.getCurrentLocation.getColumnNr - 1, 0)
        }
      val (indexParam: Option[String], nameParam: Option[String]) =
        // A split happens only when the character at 0-based index splitIndex-1 is the comma. For
        // 5,"b" the comma is at index 1, so splitIndex must be 2, which gives index "5" and name
        // "\"b\"". A comma at the very end leaves no name, and without a comma at that spot the
        // whole parameter is the index value.
        if (!(splitIndex > param.length || param.charAt(splitIndex - 1) != CONSTRAINT_DEFINITION_SPLIT_CHAR)) {
          if (splitIndex < param.length)
            (Some(param.substring(0, splitIndex - 1)), Some(param.substring(splitIndex)))
          else
            (Some(param.substring(0, splitIndex - 1)), None)
        } else {
          (constraint, None)
        }
      // Under the key index the value is itself a key, so its error speaks of key names.
      val malformedInputError = if (idx == KeyIndex) CONSTRAINT_KEY_FORMAT_ERROR else CONSTRAINT_KEY_NOT_VALID_PRIMITIVE_ERROR
      for {
        index <- parseIndexPostValue(indexParam, malformedInputError)
        name <- parseConstraintName(nameParam)
        // The key index takes the parsed name as is, while other indexes may receive the
        // extreme-name fallback for exclusive bounds.
        post <- parseFn(index, if (idx == KeyIndex) name else getFallback(name, constraintSide, isInclusive))
      } yield post
    }
  }

  private case class Bounds[T](idx: IndexDefinition[T], start: T, end: T)

  /**
   * Rejects startAfter with startAt, endAt with endBefore, and equalTo with any of those four.
   * startAfter and endBefore make their bound exclusive. equalTo fills both bounds inclusively, so
   * equalTo=3 gives [3, 3]. The start bound is parsed first, and its error wins.
   */
  private def parseBounds[T](idx: IndexDefinition[T], params: HttpRequestParameters): Result[String, Query[T]] = {
    val startAfter = Option(params.get(START_AFTER))
    val startAt = Option(params.get(START_AT))
    val endAt = Option(params.get(END_AT))
    val endBefore = Option(params.get(END_BEFORE))
    val equalTo = Option(params.get(EQUAL_TO))

    if (startAfter.isDefined && startAt.isDefined) MORE_THAN_ONE_START_ERROR
    else if (endAt.isDefined && endBefore.isDefined) MORE_THAN_ONE_END_ERROR
    else if (equalTo.isDefined && (startAfter.isDefined || startAt.isDefined || endAt.isDefined || endBefore.isDefined))
      MORE_THAN_ONE_EQUAL_TO_OR_START_END_ERROR
    else {
      // The checks above leave at most one of the three start keys defined, so find picks that
      // one. flatten turns a missing value into None.
      val startConstraint = List(startAfter, startAt, equalTo).find(_.isDefined).flatten
      val isInclusiveStart = !startAfter.isDefined

      val endConstraint = List(endAt, endBefore, equalTo).find(_.isDefined).flatten
      val isInclusiveEnd = !endBefore.isDefined

      for {
        start <- parseConstraint[T](idx, startConstraint, Start, isInclusiveStart)
        end <- parseConstraint[T](idx, endConstraint, End, isInclusiveEnd)
      } yield Query[T](idx, QueryBound(start, isInclusiveStart), QueryBound(end, isInclusiveEnd))
    }
  }

  /**
   * A shallow GET accepts only startAfter and a positive integer limitToFirst. The limit is
   * validated first, and limitToLast, startAt, endAt and orderBy are then rejected in that order,
   * the first hit being the one reported.
   */
  def parseKeysQuery(params: HttpRequestParameters): Result[String, KeysQuery] = {
    val limitToFirst: Result[String, Option[Int]] = Option(params.get(LIMIT_TO_FIRST)) match {
      case None =>
        Value(None)
      case Some(str) =>
        Ints.tryParseBase10(str) match {
          case None =>
            LIMIT_TO_FIRST_NOT_INTEGER_ERROR
          case Some(num) if num <= 0 =>
            LIMIT_TO_FIRST_NOT_POSITIVE_ERROR
          case Some(num) =>
            Value(Some(num))
        }
    }

    for {
      limit <- limitToFirst
      // startAfter is passed through raw, without the JSON decoding used for normal queries.
      startAfter = Option(params.get(START_AFTER))
      _ <- Result.errorIf(params.get(LIMIT_TO_LAST) != null)(SHALLOW_LIMIT_TO_LAST_UNSUPPORTED)
      _ <- Result.errorIf(params.get(START_AT) != null)(SHALLOW_START_AT_UNSUPPORTED)
      _ <- Result.errorIf(params.get(END_AT) != null)(SHALLOW_END_AT_UNSUPPORTED)
      _ <- Result.errorIf(params.get(ORDER_BY) != null)(SHALLOW_ORDER_BY_UNSUPPORTED)
    } yield KeysQuery(startAfter, limit)
  }

  /**
   * orderBy must be a JSON string with no priority. "$priority", "$key" and "$value" select the
   * built-in indexes, and any other string must form a valid Path: orderBy="height" gives
   * PathedIndex(height), while unquoted height fails to parse and gives ORDER_BY_FORMAT_ERROR.
   */
  private def parseOrderBy(params: HttpRequestParameters): Result[String, IndexDefinition[_]] = {
    Option(params.get(ORDER_BY)) match {
      case None =>
        getDefaultIndex(params)
      case Some(orderBy) =>
        REST_ENCODER.parse[SnapAndDepth](orderBy) match {
          case Success(SnapAndDepth(SnapshotStringNode(bytes, priority), _, _)) if priority.isEmpty =>
            if (util.Arrays.equals(ORDER_BY_PRIORITY_SENTINEL, bytes)) {
              Value(PriorityIndex)
            } else if (util.Arrays.equals(ORDER_BY_KEY_SENTINEL, bytes)) {
              Value(KeyIndex)
            } else if (util.Arrays.equals(ORDER_BY_VALUE_SENTINEL, bytes)) {
              Value(ValueIndex)
            } else {
              Path(new String(bytes, StandardCharsets.UTF_8)) match {
                case Value(path) => Value(new PathedIndex(path))
                case _ => ORDER_BY_FORMAT_ERROR
              }
            }
          case _ => ORDER_BY_FORMAT_ERROR
        }
    }
  }

  /**
   * Uses Scala's Duration string parsing, so "3min" gives three minutes. "Inf" parses to a
   * non-finite duration and falls to the format error, and "0s" is not positive. A value above
   * QuerySettings.MAX_QUERY_TIMEOUT is too long, and text Duration cannot parse raises
   * NumberFormatException, which is recovered into the format error.
   */
  def parseTimeout(params: HttpRequestParameters): Result[String, Option[FiniteDuration]] = {
    Option(params.get(TIMEOUT)) match {
      case None => Value(None)
      case Some(timeout) =>
        Try {
          Duration(timeout)
        } collect {
          case fd: FiniteDuration => {
            if (fd <= Duration.Zero) {
              TIMEOUT_NOT_POSITIVE_ERROR
            } else if (fd > QuerySettings.MAX_QUERY_TIMEOUT) {
              TIMEOUT_TOO_LONG_ERROR
            } else {
              Value(Some(fd))
            }
          }
          case _ => TIMEOUT_FORMAT_ERROR
        } recover {
          case nfe: NumberFormatException => TIMEOUT_FORMAT_ERROR
        } get
    }
  }

  /**
   * The size limit is parsed before disableTriggers, so its error is reported first.
   */
  def parseWriteOptions(params: HttpRequestParameters, creds: Credentials): Result[String, WriteOptions] = {
    for {
      writeSizeLimit <- parseWriteSizeLimit(params)
      disableTriggers <- parseDisableTriggers(params, creds)
    } yield WriteOptions(writeSizeLimit, disableTriggers)
  }

  def parseWriteSizeLimit(params: HttpRequestParameters): Result[String, Option[WriteSizeLimit]] = {
    Option(params.get(WRITE_SIZE_LIMIT)) match {
      case None => Value(None)
      // The name is looked up through WriteSizeLimit.fromName, and an unknown name gets an error
      // listing every accepted name.
      case Some(str) => WriteSizeLimit.fromName(str).map(wl => Value(Some(wl))).getOrElse(WRITE_SIZE_LIMIT_ERROR)
    }
  }

  /**
   * With the feature flag off the result is false and the parameter is not even read. With it on,
   * the value is lowercased and parsed as a Boolean, so TRUE works and yes fails to parse.
   */
  def parseDisableTriggers(params: HttpRequestParameters, creds: Credentials): Result[String, Boolean] = {
    def hasFullAdminAccess(creds: Credentials) = creds.adminAccess match {
      case Some(fa: FullAccess) => true
      case _ => false
    }

    if (!FeatureFlags.DisableTriggers.value) {
      Value(false)
    } else {
      val parsed = TryConversion(
        Try({
          Option(params.get(DISABLE_TRIGGERS)).map(_.toLowerCase.toBoolean)
        })
      ).orError(DISABLE_TRIGGERS_PARSE_ERROR)

      for {
        parsedValue <- parsed
        // Supplying the parameter at all, even as false, needs FullAccess admin credentials; an
        // absent parameter defaults to false with no check.
        _ <- Result.errorIf(parsedValue.isDefined && !hasFullAdminAccess(creds))(DISABLE_TRIGGERS_PERMISSIONS_ERROR)
      } yield parsedValue.getOrElse(false)
    }
  }

  /**
   * Order of steps: index, bounds, timeout, limit, with the first error returned. On success the
   * result is always Some, even with no parameters (an unbounded key-index query). The limit count
   * and anchor, plus the timeout, are copied onto the bounded query.
   */
  def queryFromParams(params: HttpRequestParameters, nsStats: NamespaceStats): Result[String, Option[Query[_]]] = {
    for {
      idx <- parseOrderBy(params)
      query <- parseBounds(idx, params)
      timeout <- parseTimeout(params)
      limitParams <- parseLimit(params, nsStats, idx)
    } yield {
        val (count, anchor) = limitParams match {
          case Some(Limit(count, anchor)) => (Some(count), Some(anchor))
          case None => (None, None)
        }
        Some(query.copy(limit = count, viewFrom = anchor, timeout = timeout)): Option[Query[_]]
    }
  }
}
