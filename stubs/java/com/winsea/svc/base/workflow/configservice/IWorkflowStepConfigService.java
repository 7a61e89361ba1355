/* Stand-in for the maker's workflow step config service (not available here): workflow steps. */
package com.winsea.svc.base.workflow.configservice;

import com.baomidou.mybatisplus.mapper.Wrapper;
import com.winsea.svc.base.workflow.entity.WorkflowStep;

import java.util.List;

public interface IWorkflowStepConfigService {

    void createBatch(List<WorkflowStep> steps);

    void removeByWorkflowId(String workflowId);

    List<WorkflowStep> getDetailByWorkflowId(String workflowId);

    List<WorkflowStep> findList(Wrapper<WorkflowStep> wrapper);

}
