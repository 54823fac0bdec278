/*
 * A SetMetadataMode case whose only field is the ignoreFailure flag.
 */
package com.firebase.core.persistence

case class Persist(ignoreFailure: Boolean) extends SetMetadataMode
