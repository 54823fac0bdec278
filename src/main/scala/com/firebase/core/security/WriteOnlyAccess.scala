/*
 * AdminAccess variant carrying one Boolean, validateRules; instances with equal flags are equal.
 */
package com.firebase.core.security

case class WriteOnlyAccess(validateRules: Boolean) extends AdminAccess
