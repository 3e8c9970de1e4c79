/*
 * Holds the report chosen in ArrivalReportDialog; claimReason is replaced by copy while the driver
 * types.
 */
package app.dph.ui

import app.dph.ui.ServiceType as AssignSource

/**
 * 到達時告警信息
 */
data class MissionReportBean(
      val workId: String,
      val workIdType: AssignSource,
      val eventType: HelpType,
      val claimType: ResponsibilityType,
      val claimReason: String,
      val needOtherReason: Boolean
) {
      /**
       * Prints every field under the name DphMissionReportBean.
       */
      override fun toString(): String =
            "DphMissionReportBean(workId=$workId, workIdType=$workIdType, eventType=$eventType, claimType=$claimType, claimReason=$claimReason, needOtherReason=$needOtherReason)"
}
