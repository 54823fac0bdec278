/*
 * Wraps an operation result with its write cost, and is itself an OperationResult.
 */
package com.firebase.core.namespace

case class RatedOperationResult(result: OperationResult, cost: WriteCost) extends OperationResult
