/*
 * An Activiti command that deletes an active task and returns the id of the execution that held
 * it, so that a later command can move that execution to another node.
 */
package com.yh.saas.toolkit.workflow.activiti.cmd;

import org.activiti.engine.impl.cmd.NeedsActiveTaskCmd;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.TaskEntity;

/**
 * 删除任务命令，返回该任务所在的执行id(跳转时重用)
 */
public class DeleteTaskCmd extends NeedsActiveTaskCmd<String> {

    private static final long serialVersionUID = 1L;

    public DeleteTaskCmd(String taskId) {
        super(taskId);
    }

    @Override
    protected String execute(CommandContext commandContext, TaskEntity currentTask) {
        // Read before the delete, because the task entity is removed on the next line.
        String executionId = currentTask.getExecutionId();
        commandContext.getTaskEntityManager().deleteTask(currentTask, "jump", false, false);
        return executionId;
    }

}
