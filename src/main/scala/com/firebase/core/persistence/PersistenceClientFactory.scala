/*
 * Declares an empty marker type that backend loading takes as input, such as
 * DummyConfig.loadBackend.
 */
package com.firebase.core.persistence

trait PersistenceClientFactory
