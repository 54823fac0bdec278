/*
 * Holds the persistence layers picked by configuration and looks up a data persistence factory by
 * backend name. A name missing from the map makes dataPersistenceExists return false and
 * dataPersistenceFactory throw IllegalArgumentException. The string form lists data, metadata and
 * routing persistence but leaves out cluster persistence.
 */
package com.firebase.core.persistence

import com.firebase.core.persistence.data.DataPersistenceLayerFactory

private[firebase] case class JsonPersistenceConfig(
        dataPersistence: Map[String, DataPersistenceLayerFactory],
        metadataPersistence: MetadataPersistenceLayer,
        clusterPersistence: ClusterPersistenceLayer,
        routingReader: RoutingReader
    ) extends PersistenceConfig {

    override def toString: String = {
        s"""
      |PersistenceConfig:
      |   Data Persistence: $dataPersistence
      |   Metadata Persistence: $metadataPersistence
      |   Routing Reader: $routingReader
    """.stripMargin
    }

    override def dataPersistenceExists(persistenceBackend: String): Boolean = dataPersistence.contains(persistenceBackend)

    override def dataPersistenceFactory(persistenceBackend: String): DataPersistenceLayerFactory = {
       dataPersistence.getOrElse(persistenceBackend, throw new IllegalArgumentException(s"Unknown persistence type $persistenceBackend"))
    }
}
