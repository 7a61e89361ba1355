/*
 * Builds a branch step: a user task for the step followed by its own exclusive gateway, where the
 * workflow splits. addElement adds the task and the gateway, and drawLine links the preceding node
 * into the task and the task into the gateway. Outgoing branches are not drawn here; each
 * following step links from this gateway, using this step's branch expression as its condition.
 */
package com.yh.saas.toolkit.workflow.activiti;

import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.yh.saas.common.support.util.StringUtils;

import java.util.List;

import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;

public class ActivitiConditionElement extends AbstractActivitiElement {

    public ActivitiConditionElement(org.activiti.bpmn.model.Process process, WorkflowStep currentStep) {
        super(process, currentStep);
    }

    @Override
    protected void addElement() {
        // 分支节点的分支均是选择单一
        Integer index = currentStep.getIndex();
        // The task shares the "task" prefix with normal steps, and the gateway gets the same
        // index; for example, index 2 gives "task2" and "exclusiveGateway2".
        String taskId = NORMAL_TASK_ID + index;
        String taskName = this.currentStep.getDesc();
        UserTask userTask = null;
        // Roles take precedence over users, and a user-based task gets no form key.
        if (!StringUtils.isEmpty(this.currentStep.getAuditRoles())) {
            userTask = this.createGroupTask(taskId, taskName, this.currentStep.getAuditRoles(), this.currentStep.getFormKey(), this.currentStep.getListeners());
        } else if (!StringUtils.isEmpty(this.currentStep.getAuditUsers())) {
            userTask = this.createUserTask(taskId, taskName, this.currentStep.getAuditUsers(), null, this.currentStep.getListeners());
        }

        this.process.addFlowElement(userTask);

        // 添加互斥网关分支
        String exclusiveGatewayID = EXCLUSIVE_GATEWAY_ID + index;
        this.process.addFlowElement(this.createExclusiveGateway(exclusiveGatewayID, ""));
    }

    @Override
    protected void drawLine(List<String> users, WorkflowStep prevStep, int stepCount) {
        int stepIndex = this.currentStep.getIndex();
        String normalTaskId = NORMAL_TASK_ID + stepIndex;
        String exclusiveGatewayId = EXCLUSIVE_GATEWAY_ID + stepIndex;

        String from = null, to = normalTaskId, name = "", conditionExpression = null;
        if (stepIndex == 0) {
            from = START_EVENT_ID;
        } else if (stepIndex >= prevStep.getIndex()) {
            WorkflowStep.StepType prevStepType = prevStep.getStepType();
            String prevNormalTaskId = NORMAL_TASK_ID + prevStep.getIndex();
            String prevExclusiveGatewayId = EXCLUSIVE_GATEWAY_ID + prevStep.getIndex();
            String prevCountersignTaskId = COUNTERSIGN_TASK_ID + prevStep.getIndex();

            // The source id depends on the kind of the previous step, since each kind exits
            // through a differently named node. After a condition step the flow leaves that step's
            // gateway and carries its branch expression.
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

        // 分支节点到互斥网关
        SequenceFlow sequenceFlow = this.createSequenceFlow(normalTaskId, exclusiveGatewayId, "", null);
        if (null != sequenceFlow) {
            this.process.addFlowElement(sequenceFlow);
        }
    }

}
