/*
 * Builds a plain approval step as a single user task offered to the step's roles or, failing
 * those, to its users. drawLine links the preceding node into the task, and links the task to the
 * end event when the step ends the flow.
 */
package com.yh.saas.toolkit.workflow.activiti;

import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.yh.saas.common.support.util.StringUtils;

import java.util.List;

import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;

public class ActivitiNomalElement extends AbstractActivitiElement {

    public ActivitiNomalElement(org.activiti.bpmn.model.Process process, WorkflowStep currentStep) {
        super(process, currentStep);
    }

    @Override
    protected void addElement() {
        Integer index = currentStep.getIndex();
        // For example, index 1 gives "task1", the id that later steps rebuild to link from this
        // one.
        String taskId = NORMAL_TASK_ID + index;
        String taskName = this.currentStep.getDesc();
        UserTask userTask = null;
        // Roles take precedence, and only the role-based task gets the step's form key.
        if (!StringUtils.isEmpty(this.currentStep.getAuditRoles())) {
            userTask = this.createGroupTask(taskId, taskName, this.currentStep.getAuditRoles(), this.currentStep.getFormKey(), this.currentStep.getListeners());
        } else if (!StringUtils.isEmpty(this.currentStep.getAuditUsers())) {
            userTask = this.createUserTask(taskId, taskName, this.currentStep.getAuditUsers(), null, this.currentStep.getListeners());
        }

        this.process.addFlowElement(userTask);
    }

    @Override
    protected void drawLine(List<String> users, WorkflowStep prevStep, int stepCount) {
        // 普通节点只是连线默认下一个节点
        int stepIndex = this.currentStep.getIndex();

        String from = null, to = NORMAL_TASK_ID + stepIndex, name = "", conditionExpression = null;
        // The first step is entered from the start event. Later steps link from the previous
        // step's exit node: its countersign task, its exclusive gateway with that step's branch
        // expression, or its normal task.
        if (stepIndex == 0) {
            from = START_EVENT_ID;
        } else {
            WorkflowStep.StepType prevStepType = prevStep.getStepType();
            String prevNormalTaskId = NORMAL_TASK_ID + prevStep.getIndex();
            String prevCountersignTaskId = COUNTERSIGN_TASK_ID + prevStep.getIndex();
            String prevExclusiveGatewayId = EXCLUSIVE_GATEWAY_ID + prevStep.getIndex();

            if (prevStepType == WorkflowStep.StepType.COUNTERSIGN) {
                from = prevCountersignTaskId;
            } else if (prevStepType == WorkflowStep.StepType.CONDITION) {
                from = prevExclusiveGatewayId;
                conditionExpression = prevStep.getBranchExpression();
            } else {
                from = prevNormalTaskId;
            }
        }

        if (null != from) {
            SequenceFlow sequenceFlow = this.createSequenceFlow(from, to, name, conditionExpression);
            if (null != sequenceFlow) {
                this.process.addFlowElement(sequenceFlow);
            }
        }

        // 是否最后一个结点
        if (this.isEndElement(stepCount)) {
            SequenceFlow sequenceFlow = this.createSequenceFlow(to, END_EVENT_ID, "", null);
            if (null != sequenceFlow) {
                this.process.addFlowElement(sequenceFlow);
            }
        }
    }

}
