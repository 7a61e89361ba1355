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
     * Variant that records an explicit start user instead of the current user.
     */
    void startInstance(String workflowId, String businessKey, String startUserId);

    String activateInstance(String workflowId, String businessKey);

    void suspendInstance(String workflowId, String businessKey);

    void stopInstance(String workflowId, String businessKey, String reason);

    void claim(String taskId);

    /**
     * Variant that claims the task for an explicit user.
     */
    void claim(String taskId, String userId);

    void handle(String taskId, boolean approved, String auditMind, boolean needReapply);

    Page<Object> getTaskList(List<String> workflowIds, int current, int size);

    List<String> getTaskBusinessKeysByCode(String businessCode);

    List<String> getTaskBusinessKeysByFlowId(String workflowId);

    List<String> getDoneTaskBusinessKeysByCode(String businessCode);

    List<String> getDoneTaskBusinessKeysByFlowId(String workflowId);

    JSONObject getActiveTask(List<String> workflowIds, String businessKey);

    /**
     * Variant for an explicit staff member and that staff member's roles instead of the current user.
     */
    JSONObject getActiveTask(String staffId, List<String> workflowIds, String businessKey);

    Workflow selectById(Serializable id);

    Integer findWorkflowStepNumber(String workflowId, String businessKey);

    boolean judgeBusinessLastStep(String taskId);

    /**
     * Marks the workflow as no longer the latest (latest = 0).
     */
    void removeLatestWorkflow(String workflowId);

}
