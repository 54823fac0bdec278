/*
 * Immutable balances of document, byte and event-byte tokens: subtracting a cost lowers each
 * balance, replenish adds the per-tick amounts, and cap clamps each balance to its limit.
 */
package com.firebase.core.namespace

case class TokenPool(docTokens: Long, byteTokens: Long, eventByteTokens: Long) {

  /**
   * Exhausted once any single balance reaches zero or below; balances can go negative because
   * subtraction is never clamped.
   */
  def isExhausted: Boolean = {
    docTokens <= 0 || byteTokens <= 0 || eventByteTokens <= 0
  }

  def -(that: WriteCost): TokenPool = {
    TokenPool(this.docTokens - that.docs,
              this.byteTokens - that.bytes,
              this.eventByteTokens - that.eventBytes)
  }

  /**
   * Example: 5 doc tokens plus 10 per tick with a limit of 12 gives 15, which is capped to 12.
   */
  def replenish(limits: WriteRateLimit): TokenPool = {
    TokenPool(this.docTokens + limits.docTokensPerTick,
              this.byteTokens + limits.byteTokensPerTick,
              this.eventByteTokens + limits.eventByteTokensPerTick)
      .cap(limits)
  }

  def isAtMaximum(limits: WriteRateLimit): Boolean = {
    docTokens >= limits.docLimit &&
    byteTokens >= limits.byteLimit &&
    eventByteTokens >= limits.eventByteLimit
  }

  def cap(limits: WriteRateLimit): TokenPool = {
    TokenPool(scala.math.min(docTokens, limits.docLimit),
              scala.math.min(byteTokens, limits.byteLimit),
              scala.math.min(eventByteTokens, limits.eventByteLimit))
  }

}

object TokenPool {
  def maximum(limits: WriteRateLimit): TokenPool =
    TokenPool(limits.docLimit, limits.byteLimit, limits.eventByteLimit)
}
