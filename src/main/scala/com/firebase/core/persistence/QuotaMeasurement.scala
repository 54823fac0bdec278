/*
 * Quota usage values; storage and bandwidth are each optional and may be absent.
 */
package com.firebase.core.persistence

import com.firebase.core.metadata.BandwidthMeasurement

case class QuotaMeasurement(storage: Option[Long], bandwidth: Option[BandwidthMeasurement])
