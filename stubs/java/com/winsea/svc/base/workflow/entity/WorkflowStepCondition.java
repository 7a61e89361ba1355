/* Stand-in for the maker's WorkflowStepCondition entity (not available here): the fields the toolkit reads and writes. */
package com.winsea.svc.base.workflow.entity;

import lombok.Data;

@Data
public class WorkflowStepCondition {

    public enum LogicalSymbol { EQ, NE, GT, GE, LT, LE }

    private String stepId;

    private String varName;

    private LogicalSymbol logicalSymbol;

    private String varValue;

}
