/* Stand-in for the maker's Workflow entity (not available here): the fields the toolkit reads and writes. */
package com.winsea.svc.base.workflow.entity;

import java.util.List;

import lombok.Data;

@Data
public class Workflow {

    private String id;

    private String name;

    private String desc;

    private String businessCode;

    /** Null for a group-level workflow. */
    private String compId;

    private String tenantId;

    /** 1 for the latest version, 0 for a retired one. */
    private Integer latest;

    /** Spring bean name of the business's IWorkflowTaskChecklist. */
    private String checklistId;

    private String creatorQuickAuditFlag;

    private String skipAdjacentFlag;

    private List<WorkflowStep> steps;

    private List<WorkflowListener> listeners;

}
