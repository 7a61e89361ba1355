/*
 * Unchecked exception whose message is its error code's string value, with the enum itself kept so
 * callers can compare codes.
 */
package com.yh.saas.toolkit.workflow.exception;

import lombok.Getter;

/**
 * 工作流异常
 */
@Getter
public class WorkflowException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final WorkflowErrorCodeEnums errorCode;

    public WorkflowException(WorkflowErrorCodeEnums errorCode) {
        super(errorCode.getValue());
        this.errorCode = errorCode;
    }

}
