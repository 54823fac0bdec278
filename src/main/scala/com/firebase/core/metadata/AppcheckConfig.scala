/*
 * Pairs an AppcheckMode with a version string as one immutable value compared by its fields.
 */
package com.firebase.core.metadata

case class AppcheckConfig(mode: AppcheckMode, version: String)
