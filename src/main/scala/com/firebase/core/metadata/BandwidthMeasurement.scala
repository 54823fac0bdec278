/*
 * Pairs a Date.Month with a bandwidth figure stored as a Long.
 */
package com.firebase.core.metadata

import com.firebase.core.util.Date

case class BandwidthMeasurement(month: Date.Month, bandwidth: Long)
