/*
 * Stand-in for the maker's AbstractWorkflowTaskListener (not available here): the Activiti task
 * listener that sends each task event to the handle... methods its subclasses override.
 */
package com.yh.saas.common.support.workflow;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;

import javax.el.ExpressionFactory;

import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.impl.util.ProcessDefinitionUtil;

public abstract class AbstractWorkflowTaskListener implements TaskListener {

    private static final long serialVersionUID = 1L;

    @Override
    public void notify(DelegateTask delegateTask) {
        switch (delegateTask.getEventName()) {
            case EVENTNAME_CREATE:
                handleCreateEvent(delegateTask);
                break;
            case EVENTNAME_ASSIGNMENT:
                handleAssignmentEvent(delegateTask);
                break;
            case EVENTNAME_COMPLETE:
                if (isCountersignNodeUnfinished(delegateTask)) {
                    handleApproveTaskProcessingEvent(delegateTask);
                } else {
                    handleApproveTaskCompletedEvent(delegateTask);
                }
                break;
            default:
                break;
        }
    }

    protected void handleCreateEvent(DelegateTask delegateTask) {
    }

    protected void handleAssignmentEvent(DelegateTask delegateTask) {
    }

    protected void handleApproveTaskCompletedEvent(DelegateTask delegateTask) {
    }

    protected void handleApproveTaskProcessingEvent(DelegateTask delegateTask) {
    }

    public void handleStatusChanged(String businessKey, String status, String statusAlias, boolean isEnd) {
    }

    public void handleRejectApplicationRepulsed(String workflowId, String businessKey, boolean isTerminateResubmit) {
    }

    public void handleRejectApplicationProcessing(String workflowId, String businessKey) {
    }

    protected String getBusinessKey(DelegateTask delegateTask) {
        return delegateTask.getExecution().getProcessInstanceBusinessKey();
    }

    /**
     * A countersign node is unfinished when, counting this completion, its completion condition is
     * still false and instances are left.
     */
    private boolean isCountersignNodeUnfinished(DelegateTask delegateTask) {
        UserTask userTask = (UserTask) ProcessDefinitionUtil.getProcess(delegateTask.getProcessDefinitionId()).getFlowElement(delegateTask.getTaskDefinitionKey());
        MultiInstanceLoopCharacteristics loop = userTask.getLoopCharacteristics();
        if (null == loop) {
            return false;
        }
        int nrOfInstances = (Integer) delegateTask.getVariable("nrOfInstances");
        int nrOfCompletedInstances = (Integer) delegateTask.getVariable("nrOfCompletedInstances") + 1;
        if (nrOfCompletedInstances >= nrOfInstances) {
            return false;
        }
        ExpressionFactory factory = new ExpressionFactoryImpl();
        SimpleContext context = new SimpleContext();
        context.setVariable("nrOfInstances", factory.createValueExpression(nrOfInstances, Integer.class));
        context.setVariable("nrOfCompletedInstances", factory.createValueExpression(nrOfCompletedInstances, Integer.class));
        return !(Boolean) factory.createValueExpression(context, loop.getCompletionCondition(), Boolean.class).getValue(context);
    }

}
