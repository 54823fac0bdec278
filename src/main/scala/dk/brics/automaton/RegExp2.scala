package dk.brics.automaton

import java.util.BitSet

import scala.util.DynamicVariable

/**
 * A RegExp for the JavaScript-like patterns of rules regular expression literals. The pattern is
 * rewritten into RegExp syntax: \d \w \s and their negations, the \n \t \r \f \v \0 \xHH and unicode
 * (backslash u HHHH) escapes, (?:...) groups and character classes are translated, quantifiers and '.', '|', '(' ')'
 * keep their meaning, and every other character is literal (RegExp's own operators such as '"',
 * '&', '~', '#', '@' and '<' included). With CASE_INSENSITIVE each letter also matches its other
 * case. Back references, \b, lookaround and '^' or '$' away from the ends (which callers strip) are
 * rejected with an IllegalArgumentException, as RegExp does for a malformed pattern.
 */
class RegExp2(regex: String, flags: Int) {
  private val translated: String = new RegExp2.Translator(regex, (flags & RegExp2.CASE_INSENSITIVE) != 0).translate()

  def toAutomaton(): Automaton = {
    val automaton = new RegExp(translated, RegExp.NONE).toAutomaton()
    if (RegExp2.STRICT_DETERMINIZE_THRESHOLD.value && automaton.getNumberOfStates > RegExp2.STRICT_MAX_STATES) {
      throw new IllegalArgumentException("regular expression is too complex")
    }
    automaton
  }

  override def toString: String = translated
}

object RegExp2 {
  val CASE_INSENSITIVE = 0x40

  /**
   * While true (rules being parsed strictly, i.e. new rules from a user), toAutomaton rejects a
   * pattern whose deterministic automaton has more than STRICT_MAX_STATES states.
   */
  val STRICT_DETERMINIZE_THRESHOLD = new DynamicVariable[Boolean](false)
  val STRICT_MAX_STATES = 10000

  private val CharCount = Character.MAX_VALUE + 1

  private def charSet(ranges: (Char, Char)*): BitSet = {
    val set = new BitSet(CharCount)
    for ((lo, hi) <- ranges) set.set(lo, hi + 1)
    set
  }

  private def negated(set: BitSet): BitSet = {
    val result = set.clone().asInstanceOf[BitSet]
    result.flip(0, CharCount)
    result
  }

  private val Digits = charSet('0' -> '9')
  private val Word = charSet('0' -> '9', 'A' -> 'Z', 'a' -> 'z', '_' -> '_')
  // The JavaScript \s: \t \n \v \f \r, space and the Unicode spaces.
  private val Space = charSet('\t' -> '\r', ' ' -> ' ', '\u00a0' -> '\u00a0', '\u1680' -> '\u1680', '\u2000' -> '\u200a',
    '\u2028' -> '\u2029', '\u202f' -> '\u202f', '\u205f' -> '\u205f', '\u3000' -> '\u3000', '\ufeff' -> '\ufeff')

  private val Quantifier = """\{\d+(,\d*)?\}""".r

  private class Translator(pattern: String, caseInsensitive: Boolean) {
    private var pos = 0
    private val out = new StringBuilder

    def translate(): String = {
      while (pos < pattern.length) {
        next() match {
          case '\\' => escape(inClass = false).fold(emitSet, emitChar)
          case '[' => emitSet(charClass())
          case '(' =>
            out += '('
            if (pattern.startsWith("?:", pos)) pos += 2
            else if (pattern.startsWith("?", pos)) fail("lookahead groups are not supported")
          case c @ (')' | '|' | '*' | '+' | '?' | '.') => out += c
          case '{' => Quantifier.findPrefixOf(pattern.substring(pos - 1)) match {
            case Some(quantifier) =>
              out ++= quantifier
              pos += quantifier.length - 1
            case None => emitChar('{')
          }
          case '^' | '$' => fail("'^' and '$' are only supported at the start and end of a regular expression")
          case c => emitChar(c)
        }
      }
      out.toString
    }

    private def next(): Char = {
      val c = pattern.charAt(pos)
      pos += 1
      c
    }

    private def escape(inClass: Boolean): Either[BitSet, Char] = {
      if (pos >= pattern.length) fail("regular expression ends with '\\'")
      next() match {
        case 'd' => Left(Digits)
        case 'D' => Left(negated(Digits))
        case 'w' => Left(Word)
        case 'W' => Left(negated(Word))
        case 's' => Left(Space)
        case 'S' => Left(negated(Space))
        case 'n' => Right('\n')
        case 'r' => Right('\r')
        case 't' => Right('\t')
        case 'f' => Right('\f')
        case 'v' => Right('\u000b')
        case '0' => Right('\u0000')
        case 'b' if inClass => Right('\b')
        case 'x' => Right(hex(2))
        case 'u' => Right(hex(4))
        case 'b' | 'B' => fail("word boundaries are not supported")
        case c if c >= '1' && c <= '9' => fail("back references are not supported")
        case c => Right(c)
      }
    }

    private def hex(digits: Int): Char = {
      val code = pattern.slice(pos, pos + digits)
      if (code.length < digits || !code.forall(Character.digit(_, 16) >= 0)) fail("invalid escape sequence")
      pos += digits
      Integer.parseInt(code, 16).toChar
    }

    private def charClass(): BitSet = {
      val negate = pattern.startsWith("^", pos)
      if (negate) pos += 1
      val set = new BitSet(CharCount)
      while (!pattern.startsWith("]", pos)) {
        if (pos >= pattern.length) fail("unterminated character class")
        val from = classAtom()
        // A '-' right before ']' is a literal '-'.
        if (from.isRight && pattern.startsWith("-", pos) && pos + 1 < pattern.length && pattern.charAt(pos + 1) != ']') {
          pos += 1
          (from, classAtom()) match {
            case (Right(lo), Right(hi)) if lo <= hi => set.set(lo, hi + 1)
            case (Right(_), Right(_)) => fail("character class range out of order")
            case _ => fail("invalid character class range")
          }
        } else {
          from.fold(set.or, c => set.set(c))
        }
      }
      pos += 1
      // Folded before negation, so /[^a]/i matches neither 'a' nor 'A'.
      foldCase(set)
      if (negate) set.flip(0, CharCount)
      set
    }

    private def classAtom(): Either[BitSet, Char] = next() match {
      case '\\' => escape(inClass = true)
      case c => Right(c)
    }

    private def foldCase(set: BitSet): Unit = {
      if (caseInsensitive) {
        val other = new BitSet(CharCount)
        var c = set.nextSetBit(0)
        while (c >= 0) {
          other.set(Character.toUpperCase(c.toChar))
          other.set(Character.toLowerCase(c.toChar))
          c = set.nextSetBit(c + 1)
        }
        set.or(other)
      }
    }

    private def emitChar(c: Char): Unit = {
      val set = charSet(c -> c)
      foldCase(set)
      if (set.cardinality > 1) {
        emitSet(set)
      } else {
        if (!Character.isLetterOrDigit(c)) out += '\\'
        out += c
      }
    }

    // Written as a RegExp character class of escaped ranges; an empty set becomes one that matches
    // nothing.
    private def emitSet(set: BitSet): Unit = {
      out += '['
      if (set.isEmpty) {
        out += '^'
        emitRange(0, CharCount - 1)
      } else {
        var lo = set.nextSetBit(0)
        while (lo >= 0) {
          val hi = set.nextClearBit(lo) - 1
          emitRange(lo, hi)
          lo = set.nextSetBit(hi + 1)
        }
      }
      out += ']'
    }

    private def emitRange(lo: Int, hi: Int): Unit = {
      out += '\\' += lo.toChar
      if (hi > lo) out += '-' += '\\' += hi.toChar
    }

    private def fail(message: String): Nothing = throw new IllegalArgumentException(message)
  }
}
