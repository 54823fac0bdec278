/*
 * A SetMetadataMode case carrying one version as UnixMilliseconds.
 */
package com.firebase.core.persistence

import com.firebase.util.time.UnixMilliseconds

case class Sync(version: UnixMilliseconds) extends SetMetadataMode
