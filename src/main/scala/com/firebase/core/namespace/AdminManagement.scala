package com.firebase.core.namespace

/**
  * Specific admin namespace operations that should require an admin auth token/secret
  */
trait AdminManagement { this: AdminMessage => }
