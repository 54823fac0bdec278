/*
 * A sealed marker for visible operation results that are non-terminal.
 */
package com.firebase.core.namespace

sealed trait NonTerminalResult extends VisibleOperationResult
