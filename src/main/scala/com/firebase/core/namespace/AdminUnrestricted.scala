package com.firebase.core.namespace

/**
  * Admin operations that do not operate on admin-specific paths and can therefore share an implementation with
  * authenticated users.
  */
sealed trait AdminUnrestricted { this: AdminMessage => }
