/*
 * A sealed marker for visible operation results that are terminal.
 */
package com.firebase.core.namespace

sealed trait TerminalResult extends VisibleOperationResult
