/*
 * Stand-in for the maker's remote step condition config service (not available here): keeps
 * conditions in memory; the expression comes from the toolkit's own generator.
 */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.workflow.configservice.IWorkflowStepConditionConfigService;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.winsea.svc.base.workflow.entity.WorkflowStepCondition;
import com.yh.saas.common.support.util.ContextWrapper;
import com.yh.saas.toolkit.workflow.service.IWorkflowStepConditionService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = IWorkflowStepConditionConfigService.class)
public class WorkflowStepConditionConfigServiceStub implements IWorkflowStepConditionConfigService {

    private final List<WorkflowStepCondition> conditions = new CopyOnWriteArrayList<>();

    @Override
    public String createBatch(WorkflowStep.BranchLogicOperator branchLogicOperator, List<WorkflowStepCondition> newConditions) {
        String expression = ContextWrapper.getApplicationContext().getBean(IWorkflowStepConditionService.class).generateBranchExpression(branchLogicOperator, newConditions);
        conditions.addAll(newConditions);
        return expression;
    }

    @Override
    public void removeByStepId(String stepId) {
        conditions.removeIf(condition -> stepId.equals(condition.getStepId()));
    }

    @Override
    public List<WorkflowStepCondition> findByStepIdList(List<String> stepIdList) {
        return conditions.stream().filter(condition -> stepIdList.contains(condition.getStepId())).collect(Collectors.toList());
    }

}
