/*
 * Contract for bulk-saving workflow steps, deleting all steps of a workflow, loading a workflow's
 * steps in detail, and querying steps through a MyBatis-Plus wrapper.
 */
package com.yh.saas.toolkit.workflow.service;

import com.baomidou.mybatisplus.mapper.Wrapper;
import com.winsea.svc.base.workflow.entity.WorkflowStep;

import java.util.List;

public interface IWorkflowStepService {

    void createBatch(List<WorkflowStep> workflowSteps);

    void removeByWorkflowId(String workflowId);

    List<WorkflowStep> getDetailByWorkflowId(String workflowId);

    List<WorkflowStep> selectList(Wrapper<WorkflowStep> wrapper);

}
