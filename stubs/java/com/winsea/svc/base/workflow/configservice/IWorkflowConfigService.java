/* Stand-in for the maker's workflow config service (not available here): workflow records. */
package com.winsea.svc.base.workflow.configservice;

import com.winsea.svc.base.workflow.entity.Workflow;

import java.io.Serializable;
import java.util.List;

public interface IWorkflowConfigService {

    boolean insert(Workflow workflow);

    boolean updateById(Workflow workflow);

    Workflow selectById(Serializable id);

    /** The workflow with its steps and listeners. */
    Workflow getWorkflowDetail(String workflowId);

    List<Workflow> getWorkflowDefinitions(String businessCode, String compId);

    Workflow findLatestWorkflowByBusinessCode(String businessCode, String compId, List<String> roleIds);

    Workflow getLatestWorkflowByBusinessCodeAndCompId(String businessCode, String compId);

    List<Workflow> findWorkflowsByBusinessCode(String businessCode, String compId, List<String> roleIds);

}
