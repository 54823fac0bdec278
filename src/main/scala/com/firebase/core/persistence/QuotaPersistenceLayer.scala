/*
 * Reads the quota measurement recorded for one namespace in one month.
 */
package com.firebase.core.persistence

import com.firebase.core.util.Date.Month

trait QuotaPersistenceLayer {
  def readQuota(namespace: String, month: Month): QuotaMeasurement
}
