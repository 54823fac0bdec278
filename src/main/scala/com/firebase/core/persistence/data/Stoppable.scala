package com.firebase.core.persistence.data

/***
  * An object that can be stopped
  */
trait Stoppable {
  /***
    * stop this object
    */
  def stop(): Unit
}
