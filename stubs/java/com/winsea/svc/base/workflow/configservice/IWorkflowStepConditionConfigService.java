/* Stand-in for the maker's workflow step condition config service (not available here): branch conditions. */
package com.winsea.svc.base.workflow.configservice;

import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.winsea.svc.base.workflow.entity.WorkflowStepCondition;

import java.util.List;

public interface IWorkflowStepConditionConfigService {

    /** Stores the conditions and gives their branch expression. */
    String createBatch(WorkflowStep.BranchLogicOperator branchLogicOperator, List<WorkflowStepCondition> conditions);

    void removeByStepId(String stepId);

    List<WorkflowStepCondition> findByStepIdList(List<String> stepIdList);

}
