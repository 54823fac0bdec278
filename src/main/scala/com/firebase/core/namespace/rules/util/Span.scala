/*
 * Pairs an integer start with a length as an immutable case-class value.
 */
package com.firebase.core.namespace.rules.util

case class Span(start: Int, length: Int)
