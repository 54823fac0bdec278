package com.firebase.core.persistence.data

/***
  * This is a marker type to indicate that a class can be used to estimate the size of snapshots
  */
trait SnapshotSizeEstimator {

}
