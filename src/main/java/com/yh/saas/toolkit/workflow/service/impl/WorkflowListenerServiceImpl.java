/*
 * Implements the listener contract by forwarding each call unchanged to the listener config
 * service obtained as a SOFA remote reference; nothing is cached or transformed here, so empty or
 * unknown ids behave as that service decides.
 */
package com.yh.saas.toolkit.workflow.service.impl;

import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.winsea.svc.base.workflow.configservice.IWorkflowListenerConfigService;
import com.winsea.svc.base.workflow.entity.WorkflowListener;
import com.yh.saas.toolkit.workflow.service.IWorkflowListenerService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class WorkflowListenerServiceImpl implements IWorkflowListenerService {

    /**
     * Remote reference resolved by the SOFA runtime; every method of this class depends on it.
     */
    @SofaReference
    private IWorkflowListenerConfigService workflowListenerConfigService;

    @Override
    public void createBatch(List<WorkflowListener> listeners) {
        workflowListenerConfigService.createBatch(listeners);
    }

    @Override
    public void removeByStepId(String stepId) {
        workflowListenerConfigService.removeByStepId(stepId);
    }

    @Override
    public void removeByFlowId(String flowId) {
        workflowListenerConfigService.removeByFlowId(flowId);
    }

    @Override
    public List<WorkflowListener> findByStepId(String stepId) {
        return workflowListenerConfigService.findByStepId(stepId);
    }

    @Override
    public List<WorkflowListener> findByFlowId(String flowId) {
        return workflowListenerConfigService.findByFlowId(flowId);
    }

}
