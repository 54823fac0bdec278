/*
 * Marker trait mixed into the mailbox's MessageQueue; it declares no members.
 */
package com.firebase.core.namespace.profiler

trait ControlMessagePriorityQueueSemantics
