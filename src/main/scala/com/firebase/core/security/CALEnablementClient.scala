package com.firebase.core.security

/**
 * Tells whether read or write logging is required; answers may differ per projectNumber.
 */
trait CALEnablementClient {
  /**
    * Checks if READ logging is enabled for a particular namespace
    * @param projectNumber project number of the requesting party
    */
  def readLogRequired(projectNumber: String): Boolean

  /**
    * Checks if WRITE logging is enabled for a particular namespace
    *
    * @param projectNumber project number of the requesting party
    */
  def writeLogRequired(projectNumber: String): Boolean
}
