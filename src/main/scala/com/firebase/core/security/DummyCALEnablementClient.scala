package com.firebase.core.security

/**
 * Answers every projectNumber with the flags fixed at construction, so it never varies per
 * project.
 */
class DummyCALEnablementClient(readLogsRequired: Boolean, writeLogsRequired: Boolean) extends CALEnablementClient {

  /**
    * Checks if READ logging is enabled for a particular namespace
    *
    * @param projectNumber project number of the requesting party
    */
  override def readLogRequired(projectNumber: String): Boolean = this.synchronized(readLogsRequired)

  /**
    * Checks if WRITE logging is enabled for a particular namespace
    *
    * @param projectNumber project number of the requesting party
    */
  override def writeLogRequired(projectNumber: String): Boolean = this.synchronized(writeLogsRequired)
}
