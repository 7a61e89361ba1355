package com.yh.saas.toolkit.workflow.activiti.cmd;

import org.activiti.bpmn.model.FlowNode;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;

/**
 * 将执行移到指定节点并继续流程
 */
public class SetFLowNodeAndGoCmd implements Command<Void> {

    private final FlowNode flowElement;

    private final String executionId;

    public SetFLowNodeAndGoCmd(FlowNode flowElement, String executionId) {
        this.flowElement = flowElement;
        this.executionId = executionId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(executionId);
        executionEntity.setCurrentFlowElement(flowElement);
        commandContext.getAgenda().planContinueProcessOperation(executionEntity);
        return null;
    }

}
