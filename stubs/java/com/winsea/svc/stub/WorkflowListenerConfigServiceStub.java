/* Stand-in for the maker's remote workflow listener config service (not available here): keeps listener configs in memory. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.workflow.configservice.IWorkflowListenerConfigService;
import com.winsea.svc.base.workflow.entity.WorkflowListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = IWorkflowListenerConfigService.class)
public class WorkflowListenerConfigServiceStub implements IWorkflowListenerConfigService {

    private final List<WorkflowListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void createBatch(List<WorkflowListener> newListeners) {
        listeners.addAll(newListeners);
    }

    @Override
    public void removeByStepId(String stepId) {
        listeners.removeIf(listener -> stepId.equals(listener.getStepId()));
    }

    @Override
    public void removeByFlowId(String flowId) {
        listeners.removeIf(listener -> flowId.equals(listener.getWorkflowId()));
    }

    @Override
    public List<WorkflowListener> findByStepId(String stepId) {
        return listeners.stream().filter(listener -> stepId.equals(listener.getStepId())).collect(Collectors.toList());
    }

    @Override
    public List<WorkflowListener> findByFlowId(String flowId) {
        return listeners.stream().filter(listener -> flowId.equals(listener.getWorkflowId())).collect(Collectors.toList());
    }

}
