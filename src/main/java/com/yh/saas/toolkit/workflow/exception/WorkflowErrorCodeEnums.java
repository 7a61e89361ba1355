/*
 * Error codes that a workflow exception can carry; each constant holds the string code that the
 * exception also uses as its message.
 */
package com.yh.saas.toolkit.workflow.exception;

import lombok.Getter;

/**
 * 工作流错误码
 */
@Getter
public enum WorkflowErrorCodeEnums {

    /** 任务已被他人签收 */
    TASK_REPEATED_CLAIMED("WORKFLOW_TASK_REPEATED_CLAIMED"),

    /** 本部门无审核候选人 */
    WORKFLOW_DEPT_CANDIDATE_NULL("WORKFLOW_DEPT_CANDIDATE_NULL");

    private final String value;

    WorkflowErrorCodeEnums(String value) {
        this.value = value;
    }

}
