/* Stand-in for the maker's workflow listener config service (not available here): listener configs. */
package com.winsea.svc.base.workflow.configservice;

import com.winsea.svc.base.workflow.entity.WorkflowListener;

import java.util.List;

public interface IWorkflowListenerConfigService {

    void createBatch(List<WorkflowListener> listeners);

    void removeByStepId(String stepId);

    void removeByFlowId(String flowId);

    List<WorkflowListener> findByStepId(String stepId);

    List<WorkflowListener> findByFlowId(String flowId);

}
