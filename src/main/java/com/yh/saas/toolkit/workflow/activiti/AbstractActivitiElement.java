/*
 * Base for the per-step builders that turn one WorkflowStep into Activiti BPMN nodes and flows on
 * a shared Process. Each subclass first adds its nodes through addElement, then connects them
 * through drawLine, using the task, gateway and flow helpers here. The Process passed in is shared
 * by every element of one workflow and is changed in place. Node ids are a type prefix plus the
 * step index, so a later step can rebuild an earlier step's id to link from it. Sequence flows are
 * de-duplicated by an id derived from their two ends.
 */
package com.yh.saas.toolkit.workflow.activiti;

import com.winsea.svc.base.workflow.entity.WorkflowListener;
import com.winsea.svc.base.workflow.entity.WorkflowStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
public abstract class AbstractActivitiElement {

    /**
     * Node ids are these prefixes joined to a step index; for example, step 3 gives "task3",
     * "userTask3" or "exclusiveGateway3". The start and end ids must equal the ids the workflow
     * builder gives its events.
     */
    public final static String START_EVENT_ID = "startEvent";

    public final static String END_EVENT_ID = "endEvent";

    public final static String NORMAL_TASK_ID = "task";

    public final static String REPULSE_ID = "repulse";

    public final static String COUNTERSIGN_TASK_ID = "userTask";

    public final static String EXCLUSIVE_GATEWAY_ID = "exclusiveGateway";

    /** 流程 */
    protected org.activiti.bpmn.model.Process process;

    /** 当前步骤 */
    protected WorkflowStep currentStep;

    /**
     * 构造函数
     * @param process
     * @param currentStep
     */
    public AbstractActivitiElement(final org.activiti.bpmn.model.Process process, final WorkflowStep currentStep) {
        this.process = process;
        this.currentStep = currentStep;
    }

    /**
     * 添加工作流节点元素
     */
    protected abstract void addElement();

    /**
     * 流程连线
     * @param users 审核人列表
     * @param preStep 前一个审核步骤
     * @param stepCount 审核步骤数量
     */
    protected abstract void drawLine(List<String> users, WorkflowStep preStep, int stepCount);

    /**
     * 审批任务
     * @param id 任务ID
     * @param candidateGroup 候选组
     * @param stepListeners 审批步骤监听器
     */
    protected UserTask createGroupTask(String id, String name, String candidateGroup, String formKey, List<WorkflowListener> stepListeners) {
        UserTask userTask = new UserTask();
        userTask.setName(name);
        userTask.setId(id);
        // The comma-separated role list becomes the candidate groups, so "a,b" gives [a, b]. A
        // null value would throw here, so callers pass a non-empty string.
        userTask.setCandidateGroups(Arrays.asList(candidateGroup.split(",")));
        userTask.setFormKey(formKey);
        // Every task gets the listener chain built below, so the default listener is attached even
        // when the step has no listeners.
        userTask.setTaskListeners(convertStepListenerToActivitiListener(stepListeners));
        return userTask;
    }

    /**
     * 审批任务
     * @param id 任务ID
     * @param candidateUser 候选者
     * @param stepListeners 审批步骤监听器
     */
    protected UserTask createUserTask(String id, String name, String candidateUser, String formKey, List<WorkflowListener> stepListeners) {
        UserTask userTask = new UserTask();
        userTask.setName(name);
        userTask.setId(id);
        // The comma-separated user list becomes the candidate users, as with roles above.
        userTask.setCandidateUsers(Arrays.asList(candidateUser.split(",")));
        userTask.setFormKey(formKey);
        userTask.setTaskListeners(convertStepListenerToActivitiListener(stepListeners));
        return userTask;
    }

    /**
     * Builds a task with one assignee instead of candidates. The assignee may be an expression,
     * such as the countersign loop variable, that the engine resolves for each instance.
     */
    protected UserTask createAssigneeTask(String id, String name, String assignee, String formKey, List<WorkflowListener> stepListeners) {
        UserTask userTask = new UserTask();
        userTask.setName(name);
        userTask.setId(id);
        userTask.setAssignee(assignee);
        userTask.setFormKey(formKey);
        userTask.setTaskListeners(convertStepListenerToActivitiListener(stepListeners));
        return userTask;
    }


    /**
     * 创建连线
     * @param from 源头
     * @param to 目标源
     * @param name (非)名称
     * @param condition (非)条件
     * @return
     */
    protected SequenceFlow createSequenceFlow(String from, String to, String name, String condition) {
        // A flow between the same two nodes is made only once. When its derived id is already in
        // the process this returns null, and callers must then skip adding it.
        if (existsSequenceFlow(from, to)) {
            return null;
        }

        SequenceFlow flow = new SequenceFlow();
        flow.setId(generateSequenceFlowId(from, to));
        flow.setSourceRef(from);
        flow.setTargetRef(to);
        flow.setName(name);
        // Only a non-empty condition is set, so an empty string leaves the flow unconditional.
        if (StringUtils.isNotEmpty(condition)) {
            flow.setConditionExpression(condition);
        }

        return flow;
    }

    /**
     * 获取连线主键
     * @param from
     * @param to
     * @return
     */
    protected String generateSequenceFlowId(String from, String to) {
        // For example, "task1" to "exclusiveGateway1" gives "task1-exclusiveGateway1". This id is
        // the key existsSequenceFlow looks up.
        return from + "-" + to;
    }

    /**
     * 连线是否存在
     * @param from
     * @param to
     * @return
     */
    protected boolean existsSequenceFlow(String from, String to) {
        return null != this.process.getFlowElement(this.generateSequenceFlowId(from, to), true);
    }

    /**
     * 创建互斥网关
     * @param id 主键
     * @param name (非)网关名称
     * @return
     */
    protected ExclusiveGateway createExclusiveGateway(String id, String name) {
        ExclusiveGateway exclusiveGateway = new ExclusiveGateway();
        exclusiveGateway.setId(id);
        exclusiveGateway.setName(name);
        return exclusiveGateway;
    }

    /**
     * 创建并行网关
     * @param id
     * @param name
     * @return
     */
    protected ParallelGateway createParallelGateway(String id, String name) {
        ParallelGateway gateway = new ParallelGateway();
        gateway.setId(id);
        gateway.setName(name);
        return gateway;
    }

    /**
     * 转换步骤监听器为任务监听器
     * @param stepListeners 步骤监听器
     * @return
     */
    protected List<ActivitiListener> convertStepListenerToActivitiListener(List<WorkflowListener> stepListeners) {
        List<ActivitiListener> activitiListeners = new ArrayList<>();
        // The default listener comes first and receives every event through the event name "all".
        // The step's own listeners follow in their given order.
        ActivitiListener defaultActivitiListener = new ActivitiListener();
        defaultActivitiListener.setEvent("all");
        defaultActivitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
        defaultActivitiListener.setImplementation("#{defaultWorkflowTaskListener}");
        activitiListeners.add(defaultActivitiListener);
        if (!CollectionUtils.isEmpty(stepListeners)) {
            stepListeners.forEach(stepListener -> {
                ActivitiListener activitiListener = new ActivitiListener();
                activitiListener.setEvent(stepListener.getEvent());
                activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
                // Each listener id is wrapped as a delegate expression, so "auditListener" becomes
                // "#{auditListener}" and the engine resolves it by that name at runtime.
                activitiListener.setImplementation("#{" + stepListener.getListenerId() + "}");
                activitiListeners.add(activitiListener);
            });
        }

        return activitiListeners;
    }

    /**
     * 是否为结束节点
     * @return
     */
    protected boolean isEndElement(int stepCount) {
        // The step at the last index ends the flow; for example, with 4 steps, index 3 returns
        // true here.
        if (this.currentStep.getIndex() == stepCount - 1) {
            return true;
        }

        // 判断是否是分支出口
        WorkflowStep.BranchNodeLocation branchNodeLocation = this.currentStep.getBranchNodeLocation();
        String branchSameNodeId = this.currentStep.getBranchSameNodeId();
        // A branch exit that does not merge into a shared node also ends the flow.
        if (null != branchNodeLocation && branchNodeLocation == WorkflowStep.BranchNodeLocation.END && null == branchSameNodeId) {
            return true;
        }

        return false;
    }

}
