/*
 * Memberless abstract base for the server states that ServerStatus records and prints.
 */
package com.firebase.core.persistence

abstract class ServerState
