/*
 * Stand-in for the maker's remote workflow step config service (not available here): keeps in
 * memory a copy of each step it is handed, as it stands at the call, as a stored row would be.
 */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.baomidou.mybatisplus.mapper.Wrapper;
import com.winsea.svc.base.workflow.configservice.IWorkflowStepConfigService;
import com.winsea.svc.base.workflow.entity.WorkflowStep;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = IWorkflowStepConfigService.class)
public class WorkflowStepConfigServiceStub implements IWorkflowStepConfigService {

    private final List<WorkflowStep> steps = new CopyOnWriteArrayList<>();

    @Override
    public void createBatch(List<WorkflowStep> newSteps) {
        newSteps.forEach(step -> {
            WorkflowStep row = new WorkflowStep();
            BeanUtils.copyProperties(step, row);
            steps.add(row);
        });
    }

    @Override
    public void removeByWorkflowId(String workflowId) {
        steps.removeIf(step -> workflowId.equals(step.getWorkflowId()));
    }

    @Override
    public List<WorkflowStep> getDetailByWorkflowId(String workflowId) {
        return steps.stream().filter(step -> workflowId.equals(step.getWorkflowId()))
                .sorted(Comparator.comparing(WorkflowStep::getIndex)).collect(Collectors.toList());
    }

    @Override
    public List<WorkflowStep> findList(Wrapper<WorkflowStep> wrapper) {
        return StubWrappers.filter(steps, wrapper);
    }

}
