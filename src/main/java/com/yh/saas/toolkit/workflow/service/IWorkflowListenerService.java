/*
 * Contract for saving listeners in bulk and for deleting or listing them by step id or by flow id.
 */
package com.yh.saas.toolkit.workflow.service;

import com.winsea.svc.base.workflow.entity.WorkflowListener;

import java.util.List;

public interface IWorkflowListenerService {

    void createBatch(List<WorkflowListener> listeners);

    void removeByStepId(String stepId);

    void removeByFlowId(String flowId);

    List<WorkflowListener> findByStepId(String stepId);

    List<WorkflowListener> findByFlowId(String flowId);

}
