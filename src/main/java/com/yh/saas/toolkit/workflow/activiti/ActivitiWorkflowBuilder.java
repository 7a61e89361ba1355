/*
 * Turns a Workflow and its steps into an Activiti process and deploys it. The intended call order
 * is the constructor, addFlowElement, addFlowLine, then build. Nodes, including the start and end
 * events, are added first, then the sequence flows between them, and build lays out the finished
 * model and deploys it. Per-step work goes to elements from ActivitiElementFactory, which all
 * write into the one Process held here.
 */
package com.yh.saas.toolkit.workflow.activiti;

import com.google.common.collect.Lists;
import com.winsea.svc.base.workflow.entity.Workflow;
import com.winsea.svc.base.workflow.entity.WorkflowStep;

import java.util.Arrays;
import java.util.List;

import org.activiti.bpmn.BpmnAutoLayout;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.engine.ProcessEngine;

public class ActivitiWorkflowBuilder {

    /**
     * These must equal the start and end ids in AbstractActivitiElement, since element flows refer
     * to these events by id.
     */
    private final static String START_EVENT_ID = "startEvent";

    private final static String END_EVENT_ID = "endEvent";

    /** 流程 */
    private org.activiti.bpmn.model.Process process;

    /** 流程节点 */
    private List<WorkflowStep> steps;

    public ActivitiWorkflowBuilder(Workflow workflow) {
        this.process = new org.activiti.bpmn.model.Process();
        // The workflow id becomes the process id, so 42 gives "42". That value also names the
        // deployed resource and the deployment.
        this.process.setId(String.valueOf(workflow.getId()));
        this.process.setName(workflow.getName());
        this.process.setDocumentation(workflow.getDesc());
        this.steps = workflow.getSteps();
    }

    /**
     * 布局并部署工作流
     * @param processEngine 流程数据服务
     */
    public void build(ProcessEngine processEngine) {
        BpmnModel model = new BpmnModel();
        model.addProcess(this.process);

        // 自动布局
        BpmnAutoLayout autoLayout = new BpmnAutoLayout(model);
        // Auto layout adds diagram coordinates, here sizing tasks 150 wide by 100 high.
        autoLayout.setTaskHeight(100);
        autoLayout.setTaskWidth(150);
        autoLayout.execute();

        // 部署
        processEngine.getRepositoryService().createDeployment().addBpmnModel(this.process.getId() + ".bpmn", model).name(this.process.getId() + "_deployment").deploy();
    }

    /**
     * 新建流节点
     */
    public ActivitiWorkflowBuilder addFlowElement() {
        // startEvent
        this.process.addFlowElement(this.createStartEvent());

        // 添加各步骤
        for (int i = 0; i < this.steps.size(); i++) {
            int index = this.steps.get(i).getIndex();
            WorkflowStep step = this.steps.get(index);
            // 不为分支合并步骤,或即使为分支合并步骤但为起点(分支合并步骤会有2个及以上的index)
            if (null == step.getBranchSameNodeId() || this.steps.indexOf(step) == i) {
                AbstractActivitiElement element = ActivitiElementFactory.createElement(this.process, step);
                element.addElement();
            }
        }

        // endEvent
        this.process.addFlowElement(this.createEndEvent());
        return this;
    }

    /**
     * 新增线
     */
    public ActivitiWorkflowBuilder addFlowLine() {
        for (int i = 0; i < this.steps.size(); i++) {
            int index = this.steps.get(i).getIndex();

            WorkflowStep step = this.steps.get(index);
            // The previous step is the one at the preceding list position, or null for the first.
            // Elements read it only when the step index is not 0.
            WorkflowStep prevStep = i > 0 ? this.steps.get(i - 1) : null;
            // For example, "u1,u2" gives [u1, u2], and no users gives an empty list.
            List<String> users = null != step.getAuditUsers() ? Arrays.asList(step.getAuditUsers().split(",")) : Lists.newArrayList();

            // A fresh element is made for each step to draw its links. Elements hold no state
            // beyond the shared process and the step.
            AbstractActivitiElement element = ActivitiElementFactory.createElement(this.process, step);
            element.drawLine(users, prevStep, this.steps.size());
        }

        return this;
    }

    protected StartEvent createStartEvent() {
        StartEvent startEvent = new StartEvent();
        startEvent.setId(START_EVENT_ID);
        return startEvent;
    }

    protected EndEvent createEndEvent() {
        EndEvent endEvent = new EndEvent();
        endEvent.setId(END_EVENT_ID);
        return endEvent;
    }

}
