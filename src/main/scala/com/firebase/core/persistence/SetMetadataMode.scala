/*
 * Empty marker trait; it declares no members.
 */
package com.firebase.core.persistence

trait SetMetadataMode
