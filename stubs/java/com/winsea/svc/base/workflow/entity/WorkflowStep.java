/* Stand-in for the maker's WorkflowStep entity (not available here): the fields the toolkit reads and writes. */
package com.winsea.svc.base.workflow.entity;

import java.util.List;

import lombok.Data;

@Data
public class WorkflowStep {

    public enum StepType { NORMAL, COUNTERSIGN, CONDITION }

    public enum CountersignType { ALL, ANY }

    public enum BranchNodeLocation { END }

    public enum BranchLogicOperator { AND, OR }

    public enum OverdueTimeUnit { DAY, HOUR }

    private String id;

    private String workflowId;

    private Integer index;

    private String desc;

    private StepType stepType;

    private CountersignType countersignType;

    private String auditRoles;

    private String auditUsers;

    private String formKey;

    private Integer deptAuditEnabled;

    private String overdueFlag;

    private Integer overdueTime;

    private OverdueTimeUnit overdueTimeUnit;

    private BranchNodeLocation branchNodeLocation;

    private String branchSameNodeId;

    private BranchLogicOperator branchLogicOperator;

    private List<WorkflowStepCondition> branchConditions;

    private String branchExpression;

    private List<WorkflowListener> listeners;

}
