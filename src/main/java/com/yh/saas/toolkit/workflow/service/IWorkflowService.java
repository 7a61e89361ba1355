package com.yh.saas.toolkit.workflow.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.plugins.Page;
import com.winsea.svc.base.workflow.entity.Workflow;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Workflow definitions plus the lifecycle of their running instances, located by workflow id and
 * business key.
 */
public interface IWorkflowService {

    String create(Workflow workflow);

    String changeInfo(Workflow workflow);

    Workflow getWorkflowDetail(String workflowId);

    /**
     * Scoped to one company id as well as the business code.
     */
    List<Workflow> getWorkflowDefinitions(String businessCode, String compId);

    Workflow findLatestWorkflowByBusinessCode(String businessCode);

    /**
     * Latest definition for the business code within the given company.
     */
    Workflow getLatestWorkflowByBusinessCodeAndCompId(String businessCode, String compId);

    List<Workflow> findWorkflowsByBusinessCode(String businessCode);

    List<String> findWorkflowIdsByBusinessCode(String businessCode);

    InputStream getProcessDiagram(String workflowId);

    void startInstance(String workflowId, String businessKey);

    /**
     * Variant that records an explicit operator instead of the default.
     */
    void startInstance(String workflowId, String businessKey, String operatorId);

    String activateInstance(String workflowId, String businessKey);

    void suspendInstance(String workflowId, String businessKey);

    void stopInstance(String workflowId, String businessKey, String operatorId);

    void claim(String taskId);

    /**
     * Variant that claims the task for an explicit operator.
     */
    void claim(String taskId, String operatorId);

    void handle(String taskId, boolean flag, String auditMind, boolean checkFlag);

    Page<Object> getTaskList(List<String> roles, int current, int size);

    List<String> getTaskBusinessKeysByCode(String businessCode);

    List<String> getTaskBusinessKeysByFlowId(String flowId);

    List<String> getDoneTaskBusinessKeysByCode(String businessCode);

    List<String> getDoneTaskBusinessKeysByFlowId(String flowId);

    JSONObject getActiveTask(List<String> roles, String businessKey);

    /**
     * Looks up by business code and operator rather than by business key.
     */
    JSONObject getActiveTask(String businessCode, List<String> roles, String operatorId);

    Workflow selectById(Serializable id);

    Integer findWorkflowStepNumber(String workflowId, String taskDefKey);

    boolean judgeBusinessLastStep(String businessKey);

    /**
     * Removes only the latest definition for the business code.
     */
    void removeLatestWorkflow(String businessCode);

}
