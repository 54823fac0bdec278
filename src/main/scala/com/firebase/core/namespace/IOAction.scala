/*
 * Marker traits for I/O actions tied to a path; Read is one kind of IOAction.
 */
package com.firebase.core.namespace

trait IOAction extends Pathed
trait Read extends IOAction
