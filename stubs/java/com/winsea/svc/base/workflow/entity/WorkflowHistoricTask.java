/* Stand-in for the maker's WorkflowHistoricTask entity (not available here): one approval history entry. */
package com.winsea.svc.base.workflow.entity;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WorkflowHistoricTask {

    private String taskId;

    private String taskName;

    private String taskNameEn;

    private String businessCode;

    private Date startTime;

    private Date claimTime;

    private Date endTime;

    private String operatorId;

    private String operatorName;

    private String operatorMajorRoleName;

    private Boolean approved;

    private String auditMind;

}
