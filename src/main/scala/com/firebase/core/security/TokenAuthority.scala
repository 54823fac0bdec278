package com.firebase.core.security

/**
  * Identifies where a token was minted.
  */
trait TokenAuthority
