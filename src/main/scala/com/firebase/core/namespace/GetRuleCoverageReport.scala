/*
 * Data message named "rule_coverage_report", though its statName is MessageNames.Admin rather than
 * a data one.
 */
package com.firebase.core.namespace

case object GetRuleCoverageReport extends DataMessage {
  override val name: String = "rule_coverage_report"

  override def statName: MessageNames.Admin.type =  MessageNames.Admin
}
