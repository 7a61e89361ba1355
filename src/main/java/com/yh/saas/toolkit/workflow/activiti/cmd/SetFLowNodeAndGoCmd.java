/*
 * Moves an execution to a given BPMN node and has the engine carry on from there, inside an
 * Activiti command context. When the execution's parent is a multi-instance root, the parent is
 * moved instead, after all its child executions are deleted. This means every parallel signer of a
 * countersign leaves together rather than one at a time.
 */
package com.yh.saas.toolkit.workflow.activiti.cmd;

import org.activiti.bpmn.model.FlowNode;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;

/**
 * 将执行移到指定节点并继续流程(会签节点则移动其根执行)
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
        // 跳出会签节点时移动会签根执行，并删除全部会签执行
        if (null != executionEntity.getParent() && executionEntity.getParent().isMultiInstanceRoot()) {
            // The root is taken up in place of the child, so the whole countersign moves as one
            // execution.
            executionEntity = executionEntity.getParent();
            commandContext.getExecutionEntityManager().deleteChildExecutions(executionEntity, "jump", false);
            // Cleared and reactivated so that the root carries on as an ordinary single execution
            // at the target node.
            executionEntity.setMultiInstanceRoot(false);
            executionEntity.setActive(true);
        }
        executionEntity.setCurrentFlowElement(flowElement);
        // Queues the engine to resume at the new current element, which runs that node's behaviour
        // as if the flow had just reached it.
        commandContext.getAgenda().planContinueProcessOperation(executionEntity);
        return null;
    }

}
