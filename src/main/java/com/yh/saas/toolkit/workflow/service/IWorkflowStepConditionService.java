/*
 * Contract for saving a step's branch conditions under a logic operator, deleting them by step,
 * building a branch expression string from an operator and its conditions, and loading conditions
 * for many steps at once.
 */
package com.yh.saas.toolkit.workflow.service;

import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.winsea.svc.base.workflow.entity.WorkflowStepCondition;

import java.util.List;

public interface IWorkflowStepConditionService {

    String createBatch(WorkflowStep.BranchLogicOperator branchLogicOperator, List<WorkflowStepCondition> conditions);

    void removeByStepId(String stepId);

    /**
     * 根据运算关系对象与具体条件对象，生成条件表达式
     * @param branchLogicOperator
     * @param conditions
     * @return
     */
    String generateBranchExpression(WorkflowStep.BranchLogicOperator branchLogicOperator, List<WorkflowStepCondition> conditions);

    List<WorkflowStepCondition> findByStepIdList(List<String> stepIdList);

}
