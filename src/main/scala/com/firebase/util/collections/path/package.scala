/*
 * Represents database paths as immutable lists of string tokens, validates them against depth and
 * UTF-8 byte limits, and parses slash-separated route patterns into literal, variable and wildcard
 * components. Path.apply splits a string and hands the tokens to validateFirebasePath, which can
 * start from a caller-supplied depth and byte count so that a path is checked as the continuation
 * of another. Both pattern parsers finish in validatePathPattern, which applies the same limits.
 * Implicit value classes add rendering, prefix and relative-path operations to plain token and
 * component lists.
 */
package com.firebase.util
package collections

import com.firebase.util.validate.{ ErrorStrings, ValidateLimits, ValidateKey }

import com.firebase.util.result.{Error, Result, Value}

import encoding.Utf8

import data.fromStr

import scala.annotation.tailrec

import scala.collection.immutable.{List => SList}

package object path {
  // Ordering on list of string tokens s.t. all possible tokens
  // have a defined ordering (inherits from string ordering)
  implicit val lexicographical: Ordering[SList[String]] = Ordering.by((_: SList[String]).toIterable)

  // Priority paths
  val Priority = fromStr(".priority")

  type Path = SList[String]

  val Empty = Nil

  val PriorityPath = Priority :: Empty

  private val InvalidPaths = "(//|\\./|\\.\\.)".r.unanchored

  def validateFirebasePath(path: Path): Result[String, Path] =
    validateFirebasePath(path, 0, 0)

  /**
   * Walks the tokens once, adding one level of depth and the token's UTF-8 length per token. The
   * loop ends once an error is set, so the reported reason comes from the token that tripped a
   * check. For example, ["a","b"] with initialPathLength 3 reaches a depth of 5.
   */
  def validateFirebasePath(path: Path,
                           initialByteCount: Int,
                           initialPathLength: Int): Result[String, Path] = {
    var count = initialPathLength
    var bytes = initialByteCount
    var error = Option.empty[String]
    var curList = path

    while (curList.nonEmpty && error.isEmpty) {
      count += 1
      if (count > ValidateLimits.MAX_PATH_DEPTH) {
        error = Some(ErrorStrings.ERROR_MSG_PATH_DEPTH_EXCEEDS_MAXIMUM)
      } else {
        val head = curList.head
        try {
          // A token that cannot be measured as UTF-8 is reported as an invalid token.
          bytes += Utf8.encodedLength(head)
        } catch {
          case _: IllegalArgumentException =>
            error = Some("Invalid token in path")
        }
        if (bytes > ValidateLimits.MAX_PATH_LENGTH_BYTES) {
          error = Some(ErrorStrings.ERROR_MSG_PATH_LENGTH_EXCEEDS_MAXIMUM)
        } else {
          // The last token is checked by a separate rule from the inner tokens.
          val isNotValidToken = curList.tail match {
            case Empty => // last token
              ValidateKey.isNotValidLastToken(head)
            case _ =>
              ValidateKey.isNotValidToken(head)
          }
          if (isNotValidToken) {
            error = Some("Invalid token in path")
          }
        }
      }

      curList = curList.tail
    }

    error match {
      case Some(reason) => Error(reason)
      case _            => Value(path)
    }
  }

  implicit class PathHelpers(val path: SList[String]) extends AnyVal {

    def toPathString: String = path.mkString("/")

    /**
     * Always has a leading slash: ["a","b"] gives "/a/b", and the empty path gives "/".
     */
    def toAbsolutePathString: String = path.mkString("/", "/", "")

    /**
     * Compares whole tokens, so ["a"] is a prefix of ["a","b"] but not of ["ab"].
     */
    def isPrefixOf(other: SList[String]): Boolean = other.startsWith(path)

    /**
     * ["a","b"] with suffix "json" gives "/a/b.json".
     */
    def toPathString(suffix: String): String = path.mkString("/", "/", s".$suffix")

    def isPriorityPath: Boolean = path.nonEmpty && path.last == Priority

    // Returns the path to the child
    def relativePathTo(child: SList[String]): SList[String] = {
      relativePathHelper(path, child)
    }

    @tailrec
    final def relativePathHelper(parent: SList[String], child: SList[String]): SList[String] = {
      (parent, child) match {
        case (Empty, childPath) => childPath
        case (_ :: _, Empty) =>
          throw new AssertionError("Parent path is longer than child")
        case (parentHead :: parentTail, childHead :: childTail) =>
          if (parentHead != childHead) {
            throw new AssertionError(s"Child path ($child) is not actually a child path of parent $parent")
          }
          relativePathHelper(parentTail, childTail)
      }
    }

    /**
     * Counts characters rather than UTF-8 bytes: 1 plus, for each segment, its length plus
     * JSON_ARRAY_PADDING. For example, ["ab","c"] gives 1 + 5 + 4 = 10, and the empty path gives
     * 2.
     */
    def byteCount: Long = {
      if (path.isEmpty) 2 // ""
      else {
        path.foldLeft(1L)((sum, seg) => {
          sum + seg.length + Path.JSON_ARRAY_PADDING
        })
      }
    }
  }

  trait PathPatternComponent {
    def matchPath(path: String): Boolean
  }

  case class PathPatternLiteral(value: String) extends PathPatternComponent {
    override def matchPath(path: String): Boolean = value == path

    override def toString: String = value
  }

  case class PathPatternVariable(name: String) extends PathPatternComponent {
    override def matchPath(path: String): Boolean = true

    override def toString: String = s"{$name}"
  }

  case class PathPatternWildcard(pattern: String) extends PathPatternComponent {
    /**
     * Splits at the first '*', so "a*z" gives ("a","z"). The require fails on first use if the
     * pattern has no '*'.
     */
    private lazy val (prefix, suffix) = {
      val wildcardIndex = pattern.indexOf('*')
      require(wildcardIndex >= 0)
      (pattern.substring(0, wildcardIndex), pattern.substring(wildcardIndex+1))
    }

    override def matchPath(path: String): Boolean = {
      // The length check keeps the prefix and suffix from overlapping. Pattern "a*a" rejects "a"
      // because 1 < 2, even though "a" starts and ends with "a".
      path.length >= pattern.length - 1 && path.startsWith(prefix) && path.endsWith(suffix)
    }

    override def toString: String = pattern
  }

  type PathPattern = SList[PathPatternComponent]

  object PathPattern {
    def apply(pattern: String): Result[String, PathPattern] = parse(pattern)

    def parse(pattern: String): Result[String, SList[PathPatternComponent]] = {
      // Empty segments are dropped, so "//{x}/b/" gives [variable x, literal b].
      val parsed = pattern.split('/').filter(_.nonEmpty).toList.map { s =>
        if (s.startsWith("{") && s.endsWith("}")) {
          PathPatternVariable(s.substring(1, s.length - 1))
        } else {
          PathPatternLiteral(s)
        }
      }
      validatePathPattern(parsed)
    }

    def parseEventarc(pattern: String): Result[String, SList[PathPatternComponent]] = {
      val parsed = pattern.split('/').filter(_.nonEmpty).toList.map { s =>
        if (s.startsWith("{") && s.endsWith("}")) {
          // The text after '=' becomes the wildcard: "{id=user*}" gives wildcard "user*".
          val equalIndex = s.indexOf('=')
          if (equalIndex == -1) {
            // {name} without '=' is treated as a wildcard matching any segment
            PathPatternWildcard("*")
          } else {
            PathPatternWildcard(s.substring(equalIndex + 1, s.length - 1))
          }
        } else if (s.contains("*")) {
          PathPatternWildcard(s)
        } else {
          PathPatternLiteral(s)
        }
      }
      validatePathPattern(parsed)
    }
  }

  implicit class PathPatternHelpers(val pattern: SList[PathPatternComponent])
      extends AnyVal {
    def toAbsolutePathString: String = pattern.map(_.toString).mkString("/", "/", "")
  }

  def validatePathPattern(
      pattern: SList[PathPatternComponent]) : Result[String, SList[PathPatternComponent]] = {
    // Variable names seen so far, used to reject a name that appears twice in the same pattern.
    var usedVars = Set[String]()

    // Threads a running byte estimate through the components, and each step yields an Error or the
    // new total. A variable counts as one byte, and a wildcard counts its length without the '*',
    // so "ab*" adds 2.
    pattern.foldWhile(0) { (bytes, component) =>
      component match {
        case PathPatternLiteral(literal) =>
          if (ValidateKey.isNotValidToken(literal)) {
            Error("Invalid token in path pattern")
          } else {
            Value(bytes + Utf8.encodedLength(literal))
          }
        case PathPatternVariable(variable) =>
          if (usedVars.contains(variable)) {
            Error(s"Duplicate variable $variable in path pattern")
          } else {
            usedVars += variable
            Value(bytes + 1)
          }
        case PathPatternWildcard(wildcardPattern) =>
          if (ValidateKey.isNotValidToken(wildcardPattern)) {
            Error("Invalid token in path pattern")
          } else if (wildcardPattern.count(_ == '*') != 1) {
            Error("Capture group must contain exactly wild card *")
          } else {
            // Subtract one to account for the '*'
            Value(bytes + wildcardPattern.length - 1)
          }
      }
    } flatMap { (bytes : Int) =>
      // Depth and total size are checked only after every component has passed its token checks.
      if (pattern.length > ValidateLimits.MAX_PATH_DEPTH) {
        Error(ErrorStrings.ERROR_MSG_PATH_DEPTH_EXCEEDS_MAXIMUM)
      } else if (bytes > ValidateLimits.MAX_PATH_LENGTH_BYTES) {
        Error(ErrorStrings.ERROR_MSG_PATH_LENGTH_EXCEEDS_MAXIMUM)
      } else {
        Value(pattern)
      }
    }
  }

  object Path {
    val JSON_OBJECT_PADDING = 5
    /**
     * Per-segment overhead added by byteCount.
     */
    val JSON_ARRAY_PADDING = 3

    def apply(s : String): Result[String, SList[String]] = apply(s, 0, 0)

    def apply(s : String,
              initialByteCount: Int,
              initialPathLength: Int): Result[String, SList[String]] = {
      // Empty segments are discarded, so "/a//b/" and "a/b" both give ["a","b"].
      val tokens = s.split("/").filter(!_.isEmpty).toList
      validateFirebasePath(tokens, initialByteCount, initialPathLength)
    }

    /**
     * Copies arr from start up to, but not including, end, working backwards so that prepending
     * keeps the original order. For ["x","y","z"] with start 0 and end 2: loop(2) prepends "y",
     * then loop(1) prepends "x", and loop(0) returns ["x","y"].
     */
    final def fromArray(arr: Array[String], start: Int, end: Int): scala.List[String] = {
      @tailrec
      def loop(ix : Int, l : scala.List[String]) : scala.List[String] = {
        if (ix > start) {
          loop(ix - 1, arr(ix - 1) :: l)
        } else {
          l
        }
      }
      loop(end, Nil)
    }
  }
}
