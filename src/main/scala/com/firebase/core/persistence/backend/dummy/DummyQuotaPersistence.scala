/*
 * Keeps quota measurements per namespace for one current month only. Switching to another month
 * through setMonth or setQuota clears every stored entry, and reading any other month yields an
 * empty measurement.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.metadata.BandwidthMeasurement
import com.firebase.core.persistence._
import com.firebase.core.util.Date._

import scala.collection.mutable

class DummyQuotaPersistence extends QuotaPersistenceLayer {
  var _month: Month = pstMonth()

  val quotas: mutable.Map[String, QuotaMeasurement] = mutable.Map()

  override def readQuota(namespace: String, month: Month): QuotaMeasurement = if (_month == month) {
    quotas.getOrElse(namespace, QuotaMeasurement(None, None))
  } else QuotaMeasurement(None, None)

  def setQuota(namespace: String, month: Month, storage: Long, bandwidth: BandwidthMeasurement): Unit = {
    // Switches the month first, so entries from an older month are cleared before this one is
    // stored.
    setMonth(month)
    quotas.put(namespace, QuotaMeasurement(Some(storage), Some(bandwidth)))
  }

  def setMonth(month: Month): Unit = {
    if (month != _month) {
      _month = month
      quotas.clear()
    }
  }

  def month: Month = _month
}
