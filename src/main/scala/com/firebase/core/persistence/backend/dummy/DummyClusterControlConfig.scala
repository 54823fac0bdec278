/*
 * Keeps cluster-control and services configuration in memory, so each read returns whatever the
 * last write stored. The control config starts from a fixed default. The services config starts
 * unset, and reads of it fail with NoSuchElementException until writeServicesConfig is called.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.persistence.{ClusterControlConfig, ServicesConfig}

import java.util.NoSuchElementException
import scala.util.{Failure, Success, Try}

class DummyClusterControlConfig() {
  var clusterControlConfig: ClusterControlConfig =
    new ClusterControlConfig(false, true, false, 0, scala.concurrent.duration.Duration.Zero, 0, 0, 0, 0)
  var servicesConfig: Option[ServicesConfig] = None

  def readConfig(): Try[ClusterControlConfig] = Success(clusterControlConfig)

  def writeConfig(runConfig: ClusterControlConfig): Try[Unit] = {
    this.clusterControlConfig = runConfig
    // Writes here never fail.
    Success[Unit](Unit)
  }

  def readServicesConfig(): Try[ServicesConfig] = servicesConfig match {
    case Some(config) => Success(config)
    case None => Failure(new NoSuchElementException("DummyClusterControlConfig: servicesConfig not set"))
  }

  def writeServicesConfig(servicesConfig: ServicesConfig): Try[Unit] = {
    this.servicesConfig = Some(servicesConfig)
    Success[Unit](Unit)
  }
}
