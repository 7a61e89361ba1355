/* Stand-in for the maker's WorkflowListener entity (not available here): the fields the toolkit reads and writes. */
package com.winsea.svc.base.workflow.entity;

import lombok.Data;

@Data
public class WorkflowListener {

    private String workflowId;

    private String stepId;

    /** Spring bean name of the listener. */
    private String listenerId;

    /** Activiti task event, e.g. "create" or "all". */
    private String event;

}
