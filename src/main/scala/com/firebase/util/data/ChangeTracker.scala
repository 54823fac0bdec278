package com.firebase.util.data

/**
  * used for tracking whether changes have occurred
  * @param changed - Indicates if changes have occurred
  */
case class ChangeTracker(var changed: Boolean = false)
