/*
 * Builds a countersign step as one multi-instance user task whose instances run in parallel, one
 * per participant. The participant collection is computed at runtime by an expression calling
 * workflowUserServiceImpl with the step's roles or users, and each instance receives one
 * participant in the variable countersignUser. drawLine links the preceding node into the task
 * and, when the step ends the flow, links the task to the end event.
 */
package com.yh.saas.toolkit.workflow.activiti;

import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.yh.saas.common.support.util.StringUtils;

import java.util.List;

import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;

public class ActivitiCountersignElement extends AbstractActivitiElement {

    public ActivitiCountersignElement(org.activiti.bpmn.model.Process process, WorkflowStep currentStep) {
        super(process, currentStep);
    }

    @Override
    protected void addElement() {
        Integer index = currentStep.getIndex();
        // The assignee "${countersignUser}" reads the loop variable set below, so each parallel
        // instance goes to one participant.
        UserTask userTask = this.createAssigneeTask(COUNTERSIGN_TASK_ID + index, this.currentStep.getDesc(), "${countersignUser}", null, this.currentStep.getListeners());
        // 会签,多实例并行审核
        MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = new MultiInstanceLoopCharacteristics();
        multiInstanceLoopCharacteristics.setSequential(false);
        multiInstanceLoopCharacteristics.setElementVariable("countersignUser");
        // For example, roles "r1,r2" give ${workflowUserServiceImpl.getUsersByRoles("r1,r2")} as
        // the collection to iterate.
        multiInstanceLoopCharacteristics.setInputDataItem(String.format("${%s}", getCountersignUserExpression(this.currentStep.getAuditRoles(), this.currentStep.getAuditUsers())));

        // 当前步骤是否会签节点/哪个类型会签
        if (this.currentStep.getCountersignType() == WorkflowStep.CountersignType.ALL) {
            multiInstanceLoopCharacteristics.setCompletionCondition("${nrOfCompletedInstances/nrOfInstances >= 1}");
        } else {
            multiInstanceLoopCharacteristics.setCompletionCondition("${nrOfCompletedInstances == 1}");
        }

        userTask.setLoopCharacteristics(multiInstanceLoopCharacteristics);
        this.process.addFlowElement(userTask);
    }

    @Override
    protected void drawLine(List<String> users, WorkflowStep prevStep, int stepCount) {
        // 会签节点只是连线默认下一个节点
        int stepIndex = this.currentStep.getIndex();

        String from = null, to = COUNTERSIGN_TASK_ID + stepIndex, name = "", conditionExpression = null;
        if (stepIndex == 0) {
            from = START_EVENT_ID;
        } else {
            WorkflowStep.StepType prevStepType = prevStep.getStepType();
            String prevNormalTaskId = NORMAL_TASK_ID + prevStep.getIndex();
            String prevCountersignId = COUNTERSIGN_TASK_ID + prevStep.getIndex();
            String prevExclusiveGatewayId = EXCLUSIVE_GATEWAY_ID + prevStep.getIndex();

            // The source is chosen by the previous step's kind, as in the other elements. After a
            // condition step, that step's branch expression guards the flow.
            if (prevStepType == WorkflowStep.StepType.COUNTERSIGN) {
                from = prevCountersignId;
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

    /**
     * 参与会签人
     * @param roles
     * @param users
     * @return
     */
    private String getCountersignUserExpression(String roles, String users) {
        // Roles win when non-empty; otherwise the users string is passed, even if it is empty.
        return !StringUtils.isEmpty(roles) ? "workflowUserServiceImpl.getUsersByRoles(\"" + toExpressionLiteral(roles) + "\")" : "workflowUserServiceImpl.getUsers(\"" + toExpressionLiteral(users) + "\")";
    }

    /**
     * 转义为表达式字符串字面量内容
     * @param value
     * @return
     */
    private static String toExpressionLiteral(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; for example, a"b becomes a\"b. A null value becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
