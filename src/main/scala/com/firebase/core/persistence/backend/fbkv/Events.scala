package com.firebase.core.persistence.backend.fbkv

object Events {
  /** Messages handled by the fbkv survey actor. */
  trait SurveyMessage
}
