/*
 * Manages workflow definitions and drives the Activiti process instances that carry business
 * records through approval. Definitions are stored through a remote configuration service. create
 * and changeInfo persist a definition's steps and listeners, then either build the Activiti
 * definition here or push it as JSON onto a Redis list for another service. Instance operations
 * (start, activate, handle, reject) keep their state in process variables: status, stepNumber,
 * flag, definitionKey, the jump markers and startInfos. They auto-complete tasks named
 * "_PLACEHOLDER_" and report status changes to listener beans looked up by id in the Spring
 * context. The acting user comes from a per-thread override or the security context, and task
 * lists are enriched through checklist beans named on the workflow.
 */
package com.yh.saas.toolkit.workflow.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.baomidou.mybatisplus.mapper.BaseMapper;
import com.baomidou.mybatisplus.plugins.Page;
import com.google.common.collect.Lists;
import com.winsea.svc.base.base.entity.AuditHistory;
import com.winsea.svc.base.base.entity.CommonCompany;
import com.winsea.svc.base.base.entity.CommonFlowBusinessTable;
import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.entity.CommonStaff;
import com.winsea.svc.base.base.entity.LanguageChange;
import com.winsea.svc.base.base.service.IAuditHistoryService;
import com.winsea.svc.base.base.service.ICommonCompanyService;
import com.winsea.svc.base.base.service.ICommonFlowBusinessTableService;
import com.winsea.svc.base.base.service.ICommonStaffService;
import com.winsea.svc.base.base.service.ICommonStaffVesselService;
import com.winsea.svc.base.base.service.ILanguageChangeService;
import com.winsea.svc.base.base.util.ObjectUtils;
import com.winsea.svc.base.base.util.provider.BeanWorkFlowProvider;
import com.winsea.svc.base.security.entity.User;
import com.winsea.svc.base.security.util.AuthSecurityUtils;
import com.winsea.svc.base.workflow.configservice.IWorkflowConfigService;
import com.winsea.svc.base.workflow.entity.Workflow;
import com.winsea.svc.base.workflow.entity.WorkflowListener;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.yh.saas.common.support.util.ContextWrapper;
import com.yh.saas.common.support.util.IdGenerator;
import com.yh.saas.common.support.util.StringUtils;
import com.yh.saas.common.support.workflow.AbstractWorkflowTaskListener;
import com.yh.saas.common.support.workflow.IWorkflowTaskChecklist;
import com.yh.saas.toolkit.workflow.activiti.ActivitiWorkflowBuilder;
import com.yh.saas.toolkit.workflow.activiti.cmd.DeleteTaskCmd;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiCountersignUtils;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiHistoryUtils;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiProcessUtils;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiTaskUtils;
import com.yh.saas.toolkit.workflow.config.WorkflowProperties;
import com.yh.saas.toolkit.workflow.exception.WorkflowErrorCodeEnums;
import com.yh.saas.toolkit.workflow.exception.WorkflowException;
import com.yh.saas.toolkit.workflow.service.IWorkflowHistoryService;
import com.yh.saas.toolkit.workflow.service.IWorkflowListenerService;
import com.yh.saas.toolkit.workflow.service.IWorkflowService;
import com.yh.saas.toolkit.workflow.service.IWorkflowStepService;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.ActivitiTaskAlreadyClaimedException;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 工作流服务
 *
 */
@Transactional
@Service
public class WorkflowServiceImpl implements IWorkflowService {
    private static final Logger log = LoggerFactory.getLogger(WorkflowServiceImpl.class);

    /**
     * Keys of the JSON objects that getActiveTask and getTaskJsonInfo build for a task.
     */
    private static final String TASK_QUERY_TASK_ID = "taskId";
    private static final String TASK_QUERY_TASK_NAME = "taskName";
    private static final String TASK_QUERY_WORKFLOW_ID = "workflowId";
    private static final String TASK_QUERY_BUSINESS_KEY = "businessKey";

    /**
     * Business entities use one of two spellings for their workflow-id field, so the reflection
     * helpers below try both names.
     */
    private static final String WORKFLOW_ID_FIELD = "workflowId";
    private static final String WORK_FLOW_ID_FIELD = "workFlowId";

    /**
     * Modules whose definitions buildActivitiWorkflow always routes to the purchase service's
     * build queue, whatever the consumer configuration says.
     */
    public static final String SERVICE_NAME_SPAREPART = "sparepart";
    public static final String SERVICE_NAME_MATERIEL = "materiel";
    public static final String SERVICE_NAME_NAVIGATION = "navigation";
    public static final String SERVICE_NAME_PURCHASE = "purchase";

    /**
     * Mapper beans keyed by the fully qualified name of their entity class, filled on first use by
     * getEntityClassBaseMapperMap; relaunchAudit uses it to reach the business record of a
     * restarted instance.
     */
    private Map<String, BaseMapper<?>> entityClassBaseMapperMap = new ConcurrentHashMap<>();

    @Autowired
    private WorkflowProperties workflowProperties;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private ManagementService managementService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private IdentityService identityService;
    @Autowired
    private IWorkflowStepService workflowStepService;
    @Autowired
    private IWorkflowListenerService workflowListenerService;
    @Autowired
    private IWorkflowHistoryService workflowHistoryService;

    @SofaReference
    private IWorkflowConfigService workflowConfigService;
    @SofaReference
    private ICommonStaffService staffService;
    @SofaReference
    private ICommonCompanyService companyService;
    @SofaReference
    private ILanguageChangeService languageChangeService;
    @SofaReference
    private IAuditHistoryService auditHistoryService;
    @SofaReference
    private ICommonFlowBusinessTableService flowBusinessTableService;
    @SofaReference
    private ICommonStaffVesselService staffVesselService;

    /**
     * When this holds a non-empty value, getCurrentUserId returns it in place of the logged-in
     * user, and every user-scoped query and auto-submit in this class follows it.
     */
    private ThreadLocal<String> localUserId = new ThreadLocal<>();


    @Override
    public String create(Workflow workflow) {
        // 生成工作流ID
        workflow.setId(generateFlowId());
        // 最新版本
        workflow.setLatest(1);
        // 插入数据
        insert(workflow);
        // 生成工作流的步骤和监听器
        createStepsAndListeners(workflow.getId(), workflow.getSteps(), workflow.getListeners());
        // 绑定节点监听
        workflow.getSteps().stream().forEach(step-> {
            // A step without its own listeners takes the workflow's listener list object itself;
            // otherwise the workflow listeners are appended. The steps were already persisted
            // above, so this merge only shapes the definition that buildActivitiWorkflow deploys.
            if(CollectionUtils.isEmpty(step.getListeners())) {
                step.setListeners(workflow.getListeners());
            } else {
                step.getListeners().addAll(workflow.getListeners());
            }
        });
        // 创建流程定义
        if(!StringUtils.isEmpty(workflow.getCompId())) {
            // compId must name an existing company, because its record supplies the tenant id.
            // Group-level workflows, with no compId, are saved but no Activiti definition is built
            // for them.
            workflow.setTenantId(companyService.selectById(workflow.getCompId()).getTenantId());
            buildActivitiWorkflow(workflow);
        }
        // The id is the one generateFlowId produced, an underscore followed by a generated number,
        // and it also becomes the Activiti process key.
        return workflow.getId();
    }

    @Override
    public String changeInfo(Workflow workflow) {
        // A group-level workflow is edited in place. A company-level one is retired (latest = 0)
        // and recreated under a new id with a new definition. Running instances keep the old key
        // until relaunchAudit moves them.
        Workflow originalWorkflow = selectById(workflow.getId());
        // 集团级别的工作流修改无需记录历史
        if(null == originalWorkflow.getCompId()) {
            // 将原先的步骤及监听器逻辑删除
            workflowStepService.removeByWorkflowId(workflow.getId());
            workflowListenerService.removeByFlowId(workflow.getId());
            // 重新生成工作流的步骤和监听器
            createStepsAndListeners(workflow.getId(), workflow.getSteps(), workflow.getListeners());
            // 修改基本信息
            updateById(workflow);
            // Editing a group-level workflow in place keeps its id, so callers get back the same
            // id they passed in.
            return workflow.getId();
        } else {
            // 逻辑作废原来的记录
            originalWorkflow.setLatest(0);
            // The old row must be marked not-latest before create runs. create then overwrites the
            // id on the caller's workflow object with a freshly generated one, so that object no
            // longer refers to the retired row.
            updateById(originalWorkflow);
            // 新增一笔新的记录
            return create(workflow);
        }
    }

    @Override
    public Workflow getWorkflowDetail(String workflowId) {
        return workflowConfigService.getWorkflowDetail(workflowId);
    }

    @Override
    public List<Workflow> getWorkflowDefinitions(String businessCode, String compId) {
        return workflowConfigService.getWorkflowDefinitions(businessCode, compId);
    }

    /**
     * Requires a logged-in user, because getCurrentCompId dereferences the current user info
     * without a null check.
     */
    @Override
    public Workflow findLatestWorkflowByBusinessCode(String businessCode) {
        return workflowConfigService.findLatestWorkflowByBusinessCode(businessCode, getCurrentCompId(), getCurrentUserRoles());
    }

    @Override
    public Workflow getLatestWorkflowByBusinessCodeAndCompId(String businessCode, String compId) {
        return workflowConfigService.getLatestWorkflowByBusinessCodeAndCompId(businessCode, compId);
    }

    @Override
    public List<Workflow> findWorkflowsByBusinessCode(String businessCode) {
        return workflowConfigService.findWorkflowsByBusinessCode(businessCode, getCurrentCompId(), getCurrentUserRoles());
    }

    @Override
    public List<String> findWorkflowIdsByBusinessCode(String businessCode) {
        // Keeps the order of findWorkflowsByBusinessCode; an empty list means no definition is
        // visible to the current user's company and roles.
        return findWorkflowsByBusinessCode(businessCode).stream().map(Workflow::getId).collect(Collectors.toList());
    }

    @Override
    public InputStream getProcessDiagram(String workflowId) {
        return ActivitiProcessUtils.getProcessDiagram(workflowId);
    }


    @Override
    public void startInstance(String workflowId, String businessKey) {
        // The starter is whoever getCurrentUserId resolves, which can be null when no user is
        // logged in and no thread override is set.
        startInstance(workflowId, businessKey, getCurrentUserId());
    }

    @Override
    public void startInstance(String workflowId, String businessKey,  String startUserId)  {
        // Activiti records the thread's authenticated user as the instance's start user. It is
        // cleared after the start, so that later work on this thread is not credited to it.
        identityService.setAuthenticatedUserId(startUserId);

        // stepNumber counts steps from 1. handle raises it each time the active task moves to a
        // different node, and activateInstance and reject reset it to 1.
        final Map<String, Object> vars = new HashMap<>();
        vars.put("startUserId", startUserId);
        vars.put("stepNumber", 1);
        try {
            // The process key is the workflow id; getTaskWorkflowId recovers it later by cutting
            // the version from the definition id.
            runtimeService.startProcessInstanceByKey(workflowId, businessKey, vars);
        } finally {
            identityService.setAuthenticatedUserId(null);
        }
        // 流程启动后已直接结束时，通知已完成
        final ProcessInstance processInstance = ActivitiProcessUtils.findInstanceByWorkflowIdAndBusinessKey(workflowId, businessKey);
        // A null lookup right after the start means the process ran straight to its end, so
        // listeners are told "已完成" with the English text given directly rather than through
        // translation.
        if(null == processInstance) {
            notify(workflowId, taskListener->taskListener.handleStatusChanged(businessKey, "已完成", "Completed", true));
        } else {
            // Placeholders are skipped before the status is computed, so the "待" status names the
            // first real task instead of a placeholder.
            skipPlaceholder(processInstance.getProcessInstanceId());
            setApprovedOnStart(processInstance);
            // 若开启了创建人快捷提交，则在流程启动后立即完成当前用户的待办任务
            if("1".equals(getWorkflowDetail(workflowId).getCreatorQuickAuditFlag())) {
               // skipAdjacentSameApprover acts for the thread's current user, not startUserId, and
               // returns at once when there is none; through handle it can cascade across several
               // consecutive steps.
               skipAdjacentSameApprover(processInstance);
            }
        }
    }

    /**
     * Resumes an instance that reject suspended for reapplication. The instance must exist, since
     * it is dereferenced at once. The order is: check for a newer definition, activate, jump back
     * to the first task, clear the markers, append the start record, reset the step counter, skip
     * placeholders and set the status.
     */
    @Override
    public String activateInstance(String workflowId, String businessKey) {
        ProcessInstance instance = ActivitiProcessUtils.findInstanceByWorkflowIdAndBusinessKey(workflowId, businessKey);
        // If a newer workflow exists, relaunchAudit has already deleted this instance and started a
        // new one through startInstance. The remaining steps are then skipped and the new id is
        // returned.
        String currentWorkflowId = relaunchAudit(instance.getId());
        if(!workflowId.equals(currentWorkflowId)) {
            return currentWorkflowId;
        }
        // The instance id also serves as the execution id under which all process-level variables
        // here are read and written.
        String processExecutionId = instance.getId();
        // 恢复流程
        runtimeService.activateProcessInstanceById(instance.getId());
        // 判断是否需要拖回原驳回节点
        String jumpPreTaskId = ActivitiProcessUtils.getProcessVariable(processExecutionId, "jumpPreTaskId", String.class);
        String jumpToUserTaskId = ActivitiProcessUtils.getProcessVariable(processExecutionId, "jumpToUserTaskId", String.class);
        // reject sets both markers only when it suspends for reapplication; the jump moves the
        // still-open rejected task to the first user task.
        if(null != jumpPreTaskId && null != jumpToUserTaskId) {
            // 拖回到原驳回节点
            ActivitiTaskUtils.jump(jumpPreTaskId, jumpToUserTaskId);
        }
        // 删除标记
        ActivitiProcessUtils.removeProcessVariable(processExecutionId, "jumpPreTaskId");
        // Both markers are cleared even when no jump happened, so a later activation cannot replay
        // a stale jump.
        ActivitiProcessUtils.removeProcessVariable(processExecutionId, "jumpToUserTaskId");
        // 设置流程启动信息
        String startInfos = ActivitiProcessUtils.getProcessVariable(processExecutionId, "startInfos", String.class);
        // The person resubmitting is the current user, falling back to the original starter when
        // the call has no user context.
        String staffId = null == getCurrentUserId() ? instance.getStartUserId() : getCurrentUserId();
        String startInfo = getStartInfo(staffId, System.currentTimeMillis());
        // startInfos is a comma-separated list of "userId|epochMillis", written after the jump so that
        // it follows the rejection. The first reactivation also records the original start under
        // its starter, for example "u4|1000,u1|5000".
        if(StringUtils.isEmpty(startInfos)) {
            startInfos = getStartInfo(instance.getStartUserId(), instance.getStartTime().getTime()) + "," + startInfo;
        } else {
            startInfos = startInfos + "," + startInfo;
        }
        ActivitiProcessUtils.setProcessVariable(processExecutionId, "startInfos", startInfos);
        // 重置启动位置
        ActivitiProcessUtils.setProcessVariable(processExecutionId, "stepNumber", 1);
        // 拖过占位点并更新状态
        skipPlaceholder(instance.getProcessInstanceId());
        setApprovedOnStart(instance);
        return workflowId;
    }

    @Override
    public void suspendInstance(String workflowId, String businessKey) {
        // 暂停
        ProcessInstance instance = ActivitiProcessUtils.findInstanceByWorkflowIdAndBusinessKey(workflowId, businessKey);
        // An unknown workflow id and business key pair is silently ignored here.
        if(null != instance) {
            // 挂起流程
            runtimeService.suspendProcessInstanceById(instance.getProcessInstanceId());
        }
    }

    @Override
    public void stopInstance(String workflowId, String businessKey, String reason) {
        // 结束
        ProcessInstance instance = ActivitiProcessUtils.findInstanceByWorkflowIdAndBusinessKey(workflowId, businessKey);
        if(null != instance) {
            // 通知实例取消
            notifyStatusChanged(workflowId, businessKey, reason);
            deleteProcessInstanceWrapper(instance.getProcessInstanceId(), reason);
        }
    }

    @Override
    public void claim(String taskId) {
        claim(taskId, getCurrentUserId());
    }

    @Override
    public void claim(String taskId, String userId) {
        try {
            // Activiti throws when another user already holds the task; that is translated into
            // the module's own TASK_REPEATED_CLAIMED error.
            taskService.claim(taskId, userId);
        } catch (ActivitiTaskAlreadyClaimedException ex) {
            throw new WorkflowException(WorkflowErrorCodeEnums.TASK_REPEATED_CLAIMED);
        }
    }

    @Override
    public void handle(String taskId, boolean approved, String auditMind, boolean needReapply) {
        // 签收任务
        claim(taskId);
        // The task is claimed for the current user before it is loaded; if it no longer exists
        // after the claim, nothing is recorded and no history is written.
        Task task = ActivitiTaskUtils.getTaskById(taskId);
        if(null != task) {
            ProcessInstance instance = ActivitiProcessUtils.getInstanceById(task.getProcessInstanceId());
            String processExecutionId = instance.getId();
            // 设置审批结果
            ActivitiTaskUtils.setTaskVariableLocal(taskId,"flag", approved);
            // 设置审批意见
            ActivitiTaskUtils.setTaskVariableLocal(taskId, "auditMind", auditMind);
            // The acting user is stored on the task so the decision stays attributable after
            // completion; it may be null without a user context.
            ActivitiTaskUtils.setTaskVariableLocal(taskId, "operatorUserId", getCurrentUserId());
            // 记录当前任务节点
            ActivitiProcessUtils.setProcessVariable(processExecutionId, "definitionKey", task.getTaskDefinitionKey());

            // The countersign counter advances for approvals and objections alike, before the
            // branch below decides what the decision does.
            if(ActivitiCountersignUtils.isCountersignTask(task)) {
                ActivitiCountersignUtils.increaseLoopCounter(task.getId());
            }
            if(approved) {
                // The status is read before it is overwritten with "已完成", so
                // setApprovedStatusOnApproved can restore it when the flow stays on the same node.
                String currentStatus = ActivitiProcessUtils.getProcessVariable(instance.getId(), "status", String.class);
                // 设置审批结果
                ActivitiProcessUtils.setProcessVariable(processExecutionId,"flag", approved);
                // 更新中间状态
                ActivitiProcessUtils.setProcessVariable(instance.getId(), "status", "已完成");
                // 记录当前任务节点
                ActivitiProcessUtils.setProcessVariable(processExecutionId, "definitionKey", task.getTaskDefinitionKey());
                // 完成任务
                taskService.complete(taskId, getConditionMap(instance.getProcessInstanceId()));
                // 判断是否完成了步骤
                Task activeTask = ActivitiTaskUtils.getActiveTask(instance.getProcessInstanceId());
                // Example: stepNumber 2 and definitionKey "task2". If the next active task is on
                // "task3", the counter becomes 3. If it is still on "task2", because other
                // countersign members are pending, it stays 2. A finished process has no active
                // task and keeps its last value.
                if(null != activeTask) {
                    String definitionKey = ActivitiProcessUtils.getProcessVariable(processExecutionId, "definitionKey", String.class);
                    if(!StringUtils.isEmpty(definitionKey) && !definitionKey.equals(activeTask.getTaskDefinitionKey())) {
                        // 步骤完成，步骤指示值+1
                        Integer stepNumber = ActivitiProcessUtils.getProcessVariable(processExecutionId, "stepNumber", Integer.class);
                        if(null != stepNumber) {
                            ActivitiProcessUtils.setProcessVariable(processExecutionId, "stepNumber", ++stepNumber);
                        }
                    }
                }
                // 跳过占位点
                skipPlaceholder(instance.getProcessInstanceId());
                // 设置审批状态
                setApprovedStatusOnApproved(instance, task, currentStatus);
                // 跳过相邻的同一审批人
                if("1".equals(getWorkflowDetail(instance.getProcessDefinitionKey()).getSkipAdjacentFlag())) {
                    skipAdjacentSameApprover(instance);
                }
            } else {
                // 非会签节点，或会签节点无法完成会签时驳回
                if(ActivitiCountersignUtils.isCountersignTask(task) && !ActivitiCountersignUtils.canCompleteCountersign(task) ||
                        !ActivitiCountersignUtils.isCountersignTask(task)) {
                    // 设置审批结果
                    ActivitiProcessUtils.setProcessVariable(processExecutionId,"flag", approved);
                    // 驳回
                    reject(task, needReapply);
                    // 通知申请已被驳回
                    notifyApplicationRejected(instance.getProcessDefinitionKey(), instance.getBusinessKey(),true, needReapply);
                } else {
                    // 会签仍在进行中，通知申请仍在审批中
                    notifyApplicationRejected(instance.getProcessDefinitionKey(), instance.getBusinessKey(),false, needReapply);
                    // 删除当前异议任务
                    managementService.executeCommand( new DeleteTaskCmd(taskId));
                }
            }
            // Audit history is written for approvals, objections and auto-submissions alike.
            // Auto-submits carry "_PLACEHOLDER_" as the opinion.
            // 保存审批人审批信息
            saveHistory(instance.getBusinessKey(), task.getName(), getCurrentUserId(), auditMind, approved);
        }

    }

    /**
     * Pages are 1-based: current 3 with size 10 reads tasks 21 to 30 (offset 20), while count
     * gives the total across all pages. workflowIds must be non-empty, because its first id alone
     * picks the checklist that formats every row.
     */
    @Override
    public Page<Object> getTaskList(List<String> workflowIds, int current, int size) {
        TaskQuery taskQuery = ActivitiTaskUtils.getTaskQueryByUserAndRoles(getCurrentUserId(), getCurrentUserRoles(), workflowIds);
        List<TaskInfo> tasks = taskQuery.listPage((current - 1)*size, size).stream().map(task->(TaskInfo)task).collect(Collectors.toList());
        return generateIPage(current, size, taskQuery.count(), getTaskDetailInfos(workflowIds.get(0), tasks));
    }

    @Override
    public List<String> getTaskBusinessKeysByCode(String businessCode) {
        List<String> workflowIds =  findWorkflowIdsByBusinessCode(businessCode);
        // Returns early with a new empty list so the task query is never run with an empty
        // workflow list.
        if(CollectionUtils.isEmpty(workflowIds)) {
            return new ArrayList<>();
        }
        return getTaskBusinessKeys(workflowIds);
    }

    @Override
    public List<String> getTaskBusinessKeysByFlowId(String workflowId) {
        return getTaskBusinessKeys(Lists.newArrayList(workflowId));
    }

    @Override
    public List<String> getDoneTaskBusinessKeysByCode(String businessCode) {
        // 获取任务历史数据
        List<String> doneTaskBusinessKeys = workflowHistoryService.getCheckerHisInstBusinessKeysByCode(getCurrentUserId(), businessCode);
        // 获取待审批数据
        List<String> currentTaskBusinessKeys = getTaskBusinessKeysByCode(businessCode);
        // removeAll drops every occurrence of each pending key. Example: history [A, B, B, C] and
        // pending [B] gives [A, C], so a record counts as done only while the user has no open
        // task on it.
        doneTaskBusinessKeys.removeAll(currentTaskBusinessKeys);
        return doneTaskBusinessKeys;
    }

    @Override
    public List<String> getDoneTaskBusinessKeysByFlowId(String workflowId) {
        // 获取任务历史数据
        List<String> doneTaskBusinessKeys = workflowHistoryService.getCheckerHisInstBusinessKeysByFlowId(getCurrentUserId(), workflowId);
        // 获取待审批数据
        List<String> currentTaskBusinessKeys = getTaskBusinessKeysByFlowId(workflowId);
        // Same subtraction as getDoneTaskBusinessKeysByCode, but limited to a single workflow id.
        doneTaskBusinessKeys.removeAll(currentTaskBusinessKeys);
        return doneTaskBusinessKeys;
    }

    @Override
    public JSONObject getActiveTask(List<String> workflowIds, String businessKey) {
        Task activeTask = ActivitiTaskUtils.getActiveTask(getCurrentUserId(), getCurrentUserRoles(), workflowIds, businessKey);
        JSONObject activeTaskJsonObj = new JSONObject();
        // With no matching task, an empty JSON object is returned rather than null; workflowId is
        // the process key without its version.
        if (activeTask != null) {
            activeTaskJsonObj.put(TASK_QUERY_TASK_ID, activeTask.getId());
            activeTaskJsonObj.put(TASK_QUERY_TASK_NAME, activeTask.getName());
            activeTaskJsonObj.put(TASK_QUERY_WORKFLOW_ID, getTaskWorkflowId(activeTask));
        }
        return activeTaskJsonObj;
    }

    @Override
    public JSONObject getActiveTask(String staffId, List<String> workflowIds, String businessKey) {
        // Unlike the overload above, the roles come from the given staff id rather than from the
        // logged-in user.
        List<String> roleIds = AuthSecurityUtils.getUserRoles(staffId).stream().map(CommonRole::getRoleId).collect(Collectors.toList());
        Task activeTask = ActivitiTaskUtils.getActiveTask(staffId, roleIds, workflowIds, businessKey);
        JSONObject activeTaskJsonObj = new JSONObject();
        if (activeTask != null) {
            activeTaskJsonObj.put(TASK_QUERY_TASK_ID, activeTask.getId());
            activeTaskJsonObj.put(TASK_QUERY_TASK_NAME, activeTask.getName());
            activeTaskJsonObj.put(TASK_QUERY_WORKFLOW_ID, getTaskWorkflowId(activeTask));
        }
        return activeTaskJsonObj;
    }

    @Override
    public Workflow selectById(Serializable id) {
        return workflowConfigService.selectById(id);
    }

    @Override
    public Integer findWorkflowStepNumber(String workflowId, String businessKey) {
        // The historic instance must exist. A missing stepNumber variable yields 0, and any stored
        // value is parsed from its string form.
        HistoricProcessInstance historicProcessInstance = ActivitiHistoryUtils.findHistoricProcessInstance(workflowId,businessKey);
        Map<String, Object> map = historicProcessInstance.getProcessVariables();
        if(null == map.get("stepNumber")) {
            return 0;
        }
        return Integer.parseInt(map.get("stepNumber").toString());
    }

    @Override
    public boolean judgeBusinessLastStep(String taskId) {
        Task currentTask = taskService.createTaskQuery().taskId(taskId).singleResult();
        // The task counts as the last step only when the main process has an element whose id is
        // the task's definition key followed by "-endEvent". For example, key "usertask3" looks
        // for "usertask3-endEvent". taskId must name an active task, since the result is
        // dereferenced.
        String sequenceFlowId = currentTask.getTaskDefinitionKey()+"-endEvent";
        org.activiti.bpmn.model.Process process = ActivitiProcessUtils.getMainProcess(currentTask.getProcessDefinitionId());
        Map<String, FlowElement> map = process.getFlowElementMap();
        return map.containsKey(sequenceFlowId);
    }

    @Override
    public void removeLatestWorkflow(String workflowId){
        Workflow workflow=selectById(workflowId);
        // An unknown id is ignored. Only the latest flag changes; the deployed Activiti definition
        // and any running instances stay as they are.
        if (workflow == null) {
            return;
        }
        workflow.setLatest(0);
        updateById(workflow);
    }




    /**
     * 任务驳回
     * @param task
     * @param needReapply
     */
    private void reject(Task task, boolean needReapply) {
        // With needReapply, the rejected task stays open, the jump markers and a "<task>失败" status
        // are stored, and the instance is suspended until activateInstance resumes it. Without it,
        // the task jumps at once to the first user task and the flow restarts from step 1.
        final ProcessInstance instance = ActivitiProcessUtils.getInstanceById(task.getProcessInstanceId());
        String processExecutionId = instance.getId();
        String firstUserTaskId = ActivitiTaskUtils.getFirstUserTask(task.getProcessDefinitionId()).getId();
        // 删除本次会签相关变量
        ActivitiCountersignUtils.clearCountersignVars(task);
        // 删除未经过审批的节点
        deleteUnapprovedTask(instance.getProcessInstanceId());
        // deleteUnapprovedTask above has already removed parallel tasks that had no decision, so
        // the rejected task is the one the stored jumpPreTaskId refers to.
        if(needReapply) {
            // 记录当前驳回节点和目标驳回节点
            ActivitiProcessUtils.setProcessVariable(processExecutionId, "jumpPreTaskId", task.getId());
            ActivitiProcessUtils.setProcessVariable(processExecutionId, "jumpToUserTaskId", firstUserTaskId);
            // 更新状态
            setApprovedStatusOnRejected(instance, task, needReapply);
            // 挂起流程实例
            runtimeService.suspendProcessInstanceById(instance.getProcessInstanceId());
        } else {
            // 拖回第一步重新提交
            ActivitiTaskUtils.jump(task.getId(), firstUserTaskId);
            // 重置启动位置
            ActivitiProcessUtils.setProcessVariable(processExecutionId, "stepNumber", 1);
            // 跳过占位点
            skipPlaceholder(instance.getProcessInstanceId());
            // 设置审批状态
            setApprovedStatusOnRejected(instance, task, needReapply);

        }
    }

    /**
     * 重新提交时，若存在更新版本的工作流，则删除旧实例并以最新工作流重新启动
     * @param instanceId
     * @return 当前使用的工作流id
     */
    private String relaunchAudit(String instanceId) {
        // Example: the instance runs on key "_100" while the latest definition for its business
        // code and the staff member's company is "_200". The old instance is deleted, "_200" is
        // started with the original starter and business key, the record's workflow-id field is
        // rewritten, and "_200" is returned. The staff member must exist, as their company is
        // dereferenced.
        final ProcessInstance instance = ActivitiProcessUtils.getInstanceById(instanceId);
        String businessCode = selectById(instance.getProcessDefinitionKey()).getBusinessCode();
        String staffId = null == getCurrentUserId() ? instance.getStartUserId() : getCurrentUserId();
        CommonStaff staff = staffService.selectById(staffId);
        Workflow workflow = getLatestWorkflowByBusinessCodeAndCompId(businessCode, staff.getCompId());
        // With no latest definition, or when the instance already uses it, nothing changes and the
        // current key is returned.
        if(null != workflow && !workflow.getId().equals(instance.getProcessDefinitionKey())) {
            // 删除旧实例
            deleteProcessInstanceWrapper(instance.getId(), "");
            // 重启工作流
            startInstance(workflow.getId(), instance.getBusinessKey(), instance.getStartUserId());
            // 设置业务实体对象的工作流id 使其对应上
            final CommonFlowBusinessTable flowBusinessTable= flowBusinessTableService.selectById(businessCode);
            if(null != flowBusinessTable) {
                // The flow business table, keyed by business code, names the entity class, which
                // the mapper cache resolves; if either lookup fails, the record keeps its old
                // workflow id.
                BaseMapper baseMapper = getEntityClassBaseMapperMap().get(flowBusinessTable.getBusinessTableEntityClass());
                if(null != baseMapper) {
                    Object entity = baseMapper.selectById(instance.getBusinessKey());
                    if(setEntityWorkflowId(entity, instance.getProcessDefinitionKey(), workflow.getId())) {
                        baseMapper.updateById(entity);
                    }
                }
            }
            // 返回新的工作流id
            return workflow.getId();
        }
        return instance.getProcessDefinitionKey();
    }

    /**
     * 获取实体对象的工作流id(各模块工作流ID字段名不尽相同)
     * @param entity
     * @return
     */
    private String getEntityWorkflowId(Object entity) {
        // Reflection failures on either name are swallowed, so an entity with neither field yields
        // null rather than an exception.
        Object workflowId = null;
        try{
            workflowId = ObjectUtils.getFieldValue(entity, WORKFLOW_ID_FIELD);
        } catch (Exception ignored) {}
        if(null == workflowId) {
            try{
                workflowId = ObjectUtils.getFieldValue(entity, WORK_FLOW_ID_FIELD);
            } catch (Exception ignored) {}
        }
        return null != workflowId ? workflowId.toString() : null;
    }

    /**
     * 设置实体对象的工作流id(各模块工作流ID字段名不尽相同)
     * @param entity
     * @return
     */
    private boolean setEntityWorkflowId(Object entity, String originalWorkflowId, String currentWorkflowId) {
        // Returns true only when the entity already had a non-empty workflow id. String.replace
        // swaps every occurrence, so "_100,_300" with "_100" replaced by "_200" becomes
        // "_200,_300".
        if(null == entity) {
            return false;
        }
        String originalWorkflowIds = getEntityWorkflowId(entity);
        if(null != originalWorkflowIds && !originalWorkflowIds.isEmpty()) {
            // 工作流ID字段可能是多个工作流ID的拼接,替换其中对应的工作流ID
            String workflowIds = originalWorkflowIds.replace(originalWorkflowId, currentWorkflowId);
            // The value is written under both field names, and the write to whichever field the
            // entity lacks fails silently.
            try{
                ObjectUtils.setFieldValue(entity, WORKFLOW_ID_FIELD, workflowIds);
            } catch (Exception ignored) {}
            try {
                ObjectUtils.setFieldValue(entity, WORK_FLOW_ID_FIELD, workflowIds);
            } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    /**
     * 跳过占位点
     * @param processInstanceId
     */
    private void skipPlaceholder(String processInstanceId) {
        // Each placeholder completion passes the checklist condition map so gateways can route,
        // then recurses until the active task is not a placeholder or the process ends; recursion
        // depth equals the run of consecutive placeholders.
        final Task task = ActivitiTaskUtils.getActiveTask(processInstanceId);
        if(null != task && "_PLACEHOLDER_".equals(task.getName())) {
            taskService.complete(task.getId(), getConditionMap(processInstanceId));
            skipPlaceholder(processInstanceId);
        }
    }

    /**
     * 删除驳回后未审批的任务
     * @param processInstanceId
     */
    private void deleteUnapprovedTask(String processInstanceId) {
        // Suspended tasks and tasks that already carry a local "flag" decision are kept; only
        // undecided active tasks are removed through DeleteTaskCmd.
        ActivitiTaskUtils.getActiveTasks(processInstanceId).stream()
                .filter(activeTask->!activeTask.isSuspended())
                .filter(activeTask-> null == ActivitiTaskUtils.getTaskVariableLocal(activeTask.getId(), "flag"))
                .forEach(activeTask->{
                    managementService.executeCommand(new DeleteTaskCmd(activeTask.getId()));
                });
    }

    /**
     * 启动流程时设置状态
     * @param instance
     */
    private void setApprovedOnStart(ProcessInstance instance) {
        // Example: a first real task named "Review" gives "待Review", which is stored and reported.
        // When the process already ended, "已完成" is reported but not stored, as the instance no
        // longer exists.
        final Task nextTask = ActivitiTaskUtils.getActiveTask(instance.getProcessInstanceId());
        final String workflowId =instance.getProcessDefinitionKey();
        final String businessKey = instance.getBusinessKey();
        String status = null;
        if(null == nextTask) {
            status = "已完成";
        } else {
            status = "待" + nextTask.getName();
            ActivitiProcessUtils.setProcessVariable(instance.getId(), "status", status);
        }
        notifyStatusChanged(workflowId, businessKey, status);
    }

    /**
     * 审批通过时设置状态
     * @param instance
     * @param preTask
     */
    private void setApprovedStatusOnApproved(ProcessInstance instance, Task preTask, String currentStatus) {
        // There are three outcomes. A finished process reports "已完成" without storing it. A new
        // node yields "待<name>". The same node, with countersign members still pending, restores
        // the status read before the approval. If that earlier status was null, nothing is stored
        // or reported.
        final Task nextTask = ActivitiTaskUtils.getActiveTask(instance.getProcessInstanceId());
        final String workflowId =instance.getProcessDefinitionKey();
        final String businessKey = instance.getBusinessKey();
        String status = null;
        if(null != nextTask) {
            if(!nextTask.getTaskDefinitionKey().equals(preTask.getTaskDefinitionKey())) {
                status = "待" + nextTask.getName();
            } else {
                // 仍在同一节点时保持当前状态
                status = currentStatus;
            }
        } else {
            notifyStatusChanged(workflowId, businessKey, "已完成");
        }
        if(null != status) {
            ActivitiProcessUtils.setProcessVariable(instance.getId(), "status", status);
            notifyStatusChanged(workflowId, businessKey, status);
        }
    }

    /**
     * 驳回时设置状态
     * @param instance
     * @param preTask
     */
    private void setApprovedStatusOnRejected(ProcessInstance instance, Task preTask, Boolean needReapply) {
        // Example: rejecting task "Review" with needReapply gives "Review失败". Without it, the
        // status is "待" plus the name of the first task the jump reached, which must exist at this
        // point.
        final Task nextTask = ActivitiTaskUtils.getActiveTask(instance.getProcessInstanceId());
        final String workflowId =instance.getProcessDefinitionKey();
        final String businessKey = instance.getBusinessKey();
        String status = null;
        if(needReapply) {
            status = preTask.getName() + "失败";
        } else {
            status = "待" + nextTask.getName();
        }
        ActivitiProcessUtils.setProcessVariable(instance.getId(), "status", status);
        notifyStatusChanged(workflowId, businessKey, status);
    }

    /**
     * 删除工作流实例(通过Spring代理调用，使嵌套事务注解生效；实例不存在时忽略)
     * @param processInstanceId
     * @param deleteReason
     */
    private void deleteProcessInstanceWrapper(String processInstanceId, String deleteReason) {
        try {
            // The bean is looked up by this class, and the call goes through it rather than
            // through this, so the method's own transaction attribute applies.
            WorkflowServiceImpl workflowService = ContextWrapper.getApplicationContext().getBean(getClass());
            workflowService.deleteProcessInstance(processInstanceId, deleteReason);
        } catch (ActivitiObjectNotFoundException e) {}
    }

    /**
     * NESTED runs the delete in a savepoint inside the caller's transaction when the transaction
     * manager supports savepoints, so it can roll back without undoing the caller's work.
     */
    @Transactional(propagation=Propagation.NESTED)
    public void deleteProcessInstance(String processInstanceId, String deleteReason) {
        runtimeService.deleteProcessInstance(processInstanceId, deleteReason);
    }

    /**
     * 发送状态变更通知
     * @param workflowId
     * @param businessKey
     * @param status
     */
    private void notifyStatusChanged(String workflowId, String businessKey, String status) {
        // Listeners learn that the process ended only from the exact status "已完成".
        final boolean processIsEnd = "已完成".equals(status);
        String compId = null;
        // 无当前登录用户时，取流程发起人的公司
        final User user = AuthSecurityUtils.getCurrentUserInfo();
        if(null != user) {
            compId = user.getCompId();
        } else {
            // Without a logged-in user, the instance must still be running, because its start user
            // supplies the company for the translation lookup.
            final ProcessInstance processInstance = ActivitiProcessUtils.findInstanceByWorkflowIdAndBusinessKey(workflowId, businessKey);
            compId = staffService.selectById(processInstance.getStartUserId()).getCompId();
        }
        // A waiting status loses its "待" prefix before translating and gains "Waiting for the "
        // after, so "待Review" looks up "Review". Any other status, such as "已完成", "Review失败"
        // or a stop reason, is translated whole.
        final boolean waiting = status.startsWith("待");
        String statusEn = languageChangeService.findLanguageBySourceType(compId, LanguageChange.LanguageStataus.CHINESE, waiting ? status.substring(1) : status, LanguageChange.LanguageStataus.ENGLISH);
        // When no English translation is found, listeners receive null for the English status
        // rather than the Chinese text.
        notify(workflowId, taskListener->taskListener.handleStatusChanged(businessKey, status, !StringUtils.isEmpty(statusEn) ? (waiting ? "Waiting for the " + statusEn : statusEn) : null, processIsEnd));
    }

    /**
     * 发送申请已被驳回消息(区分申请人已被驳回和申请人仍在审批中)
     * @param workflowId
     * @param businessKey
     * @param applicationRepulsed
     * @param needReapply
     */
    private void notifyApplicationRejected(String workflowId, String businessKey, boolean applicationRepulsed, boolean needReapply) {
        notify(workflowId, taskListener -> {
            // true means the application was rejected back to the applicant; false means a
            // countersign objection was recorded while approval continues.
            if(applicationRepulsed) {
                taskListener.handleRejectApplicationRepulsed(workflowId, businessKey, needReapply);
            } else {
                taskListener.handleRejectApplicationProcessing(workflowId, businessKey);
            }
        });
    }

    /**
     * 发送task事件通知
     * @param workflowId
     * @param consumer
     */
    private void notify(String workflowId, Consumer<AbstractWorkflowTaskListener> consumer) {
        // The bean "defaultWorkflowTaskListener" receives the event first when the workflow does
        // not list it. Then each configured listener is called in stored order, so a configured
        // default listener is called once, through the loop. A listener id that names no bean
        // makes getBean throw and stops the remaining notifications.
        List<WorkflowListener> workflowListeners = workflowListenerService.findByFlowId(workflowId);
        // 未配置默认监听器时，执行默认的通知
        final String defaultTaskListenerId = "defaultWorkflowTaskListener";
        WorkflowListener defaultWorkflowTaskListener = workflowListeners.stream().filter(workflowListener->defaultTaskListenerId.equals(workflowListener.getListenerId())).findAny().orElse(null);
        if(null == defaultWorkflowTaskListener) {
            AbstractWorkflowTaskListener defaultTaskListener = ContextWrapper.getApplicationContext().getBean(defaultTaskListenerId, AbstractWorkflowTaskListener.class);
            consumer.accept(defaultTaskListener);
        }
        // 通知不同的业务模块
        workflowListeners.stream().forEach(workflowListener->{
            AbstractWorkflowTaskListener taskListener = ContextWrapper.getApplicationContext().getBean(workflowListener.getListenerId(), AbstractWorkflowTaskListener.class);
            consumer.accept(taskListener);
        });
    }

    /**
     * 获取联合条件流转值
     * @param processInstanceId
     * @return
     */
    private Map<String, Object> getConditionMap(String processInstanceId) {
        // The checklist bean turns the business record into variables for gateway conditions. The
        // result is never null: an unknown workflow, an empty checklist id or a null map from the
        // checklist all give an empty map.
        final ProcessInstance processInstance = ActivitiProcessUtils.getInstanceById(processInstanceId);
        Workflow workflow = selectById(processInstance.getProcessDefinitionKey());
        Map<String, Object> conditionValueMap = null;
        if(null != workflow) {
            IWorkflowTaskChecklist<?> checklistImpl = getChecklistImpl(workflow.getChecklistId());
            if(null != checklistImpl) {
                conditionValueMap = checklistImpl.getCondtionValueMap(processInstance.getBusinessKey());
            }
        }
        return null != conditionValueMap ? conditionValueMap : new HashMap<>();
    }

    /**
     * 获取待办详情列表
     * @param workflowId
     * @param tasks
     * @return
     */
    private JSONArray getTaskDetailInfos(String workflowId, List<TaskInfo> tasks) {
        // The workflow must exist. In the checklist branch, records are matched to tasks by index,
        // so getRecords must return one record per business key in the same order. Task fields
        // then overwrite same-named record fields, and the process "status" variable is added.
        Workflow workflow = selectById(workflowId);
        IWorkflowTaskChecklist<?> checklistImpl = getChecklistImpl(workflow.getChecklistId());
        if(null == workflow.getChecklistId() || null == checklistImpl) {
            // 返回基础信息
            JSONArray jsonArray = new JSONArray();
            tasks.forEach(task->jsonArray.add(getTaskJsonInfo(task)));
            return jsonArray;
        } else {
            List<?> results = checklistImpl.getRecords(tasks.stream().map(task-> ActivitiProcessUtils.getInstanceById(task.getProcessInstanceId()).getBusinessKey()).collect(Collectors.toList()));
            JSONArray jsonArray = JSONObject.parseArray(JSONObject.toJSONString(results));
            for (int i = 0; i < jsonArray.size(); i++) {
                final JSONObject taskJsonObj = jsonArray.getJSONObject(i);
                // 添加基本信息
                taskJsonObj.putAll(getTaskJsonInfo(tasks.get(i)));
                String approvalStatus = ActivitiProcessUtils.getProcessVariable(tasks.get(i).getProcessInstanceId(), "status", String.class);
                taskJsonObj.put("status", approvalStatus);
            }
            return jsonArray;
        }
    }

    /**
     * 获取指定任务的基础信息
     * @param task
     * @return
     */
    private JSONObject getTaskJsonInfo(TaskInfo task)  {
        // Each task is described by id, name, process key and the business key of its instance.
        JSONObject taskJsonObj = new JSONObject();
        taskJsonObj.put(TASK_QUERY_TASK_ID, task.getId());
        taskJsonObj.put(TASK_QUERY_TASK_NAME, task.getName());
        taskJsonObj.put(TASK_QUERY_WORKFLOW_ID, getTaskWorkflowId(task));
        taskJsonObj.put(TASK_QUERY_BUSINESS_KEY, ActivitiProcessUtils.getInstanceById(task.getProcessInstanceId()).getBusinessKey());
        return taskJsonObj;
    }

    /**
     * 获取业务校验实体类
     * @param checklistId
     * @return
     */
    private IWorkflowTaskChecklist<?> getChecklistImpl(String checklistId) {
        // checklistId is used as a Spring bean name; an empty id means the workflow has no
        // checklist.
        if(StringUtils.isEmpty(checklistId)) {
            return null;
        }
        return (IWorkflowTaskChecklist<?>) ContextWrapper.getApplicationContext().getBean(checklistId);
    }

    /**
     * 生成工作流ID
     * @return
     */
    private String generateFlowId() {
        // The result, for example "_123", starts with an underscore, so it can serve as a BPMN
        // process key, which as an XML ID may not begin with a digit.
        return "_" + IdGenerator.generateLongIncrId();
    }

    private List<String> getCurrentUserRoles() {
       // Role ids of whichever user getCurrentUserId resolves, including the thread-local
       // override.
       return getUserRoles(getCurrentUserId());
    }
    private List<String> getUserRoles(String userId) {
        return AuthSecurityUtils.getUserRoles(userId).stream().map(role->role.getRoleId()).collect(Collectors.toList());
    }

    private String getCurrentUserId() {
        // The thread-local value wins over the security context; with neither present, the result
        // is null.
        if(!StringUtils.isEmpty(localUserId.get())) {
            return localUserId.get();
        }
        return null == AuthSecurityUtils.getCurrentUserInfo() ? null : AuthSecurityUtils.getCurrentUserInfo().getUserId();
    }

    private String getCurrentCompId() {
        // Requires a logged-in user; the thread-local override does not apply to the company.
        return AuthSecurityUtils.getCurrentUserInfo().getCompId();
    }

    /**
     * 封装结果
     * @param current
     * @param size
     * @param total
     * @param records
     * @return
     */
    private Page<Object> generateIPage(int current, int size, long total, List<Object> records) {
        // total is the full query count, not the size of records, so callers can compute the page
        // count.
        Page<Object> page = new Page<>(current, size);
        page.setTotal(total);
        page.setRecords(records);
        return page;
    }


    /**
     * 创建工作流步骤和工作流监听者
     * @param workflowId
     * @param steps
     * @param listeners
     */
    private void createStepsAndListeners(String workflowId, List<WorkflowStep> steps, List<WorkflowListener> listeners) {
        // Null or empty lists are skipped; every item is stamped with the workflow id before its
        // batch insert.
        if(!CollectionUtils.isEmpty(steps)) {
            steps.stream().forEach(step->step.setWorkflowId(workflowId));
            workflowStepService.createBatch(steps);
        }
        if(!CollectionUtils.isEmpty(listeners)) {
            listeners.stream().forEach(listener->listener.setWorkflowId(workflowId));
            workflowListenerService.createBatch(listeners);
        }
    }

    /**
     * 获取任务的工作流id
     * @param task
     * @return
     */
    private String getTaskWorkflowId(TaskInfo task) {
        // Activiti definition ids have the form key:version:id, so "_123:2:4567" yields "_123".
        return null != task ? task.getProcessDefinitionId().substring(0, task.getProcessDefinitionId().indexOf(':')) : null;
    }

    /**
     * 根据工作流ID列表获取待办业务的ID列表
     * @param workflowIds
     * @return
     */
    private List<String> getTaskBusinessKeys(List<String> workflowIds)  {
        // One business key per visible task; a record with several open tasks for the user appears
        // several times.
        return  ActivitiTaskUtils.getTaskQueryByUserAndRoles(getCurrentUserId(), getCurrentUserRoles(), workflowIds).list().stream()
                .map(task -> ActivitiProcessUtils.getInstanceById(task.getProcessInstanceId()).getBusinessKey())
                .collect(Collectors.toList());
    }

    private void buildActivitiWorkflow(Workflow workflow) {
        // 1、配置为服务消费者的模块，通过消息由消费者创建流程定义(采购、备件、物资、导航统一由采购服务处理)
        // 2、其他模块直接在本地创建流程定义
        String businessCode = workflow.getBusinessCode();
        // The module is the business code's prefix before the first '-', lower-cased, so
        // "PURCHASE-ORDER" gives "purchase". A code without '-' makes indexOf return -1, and
        // substring throws.
        String moduleName = businessCode.substring(0, businessCode.indexOf('-')).toLowerCase();
        String serviceName = moduleName;
        // 主要为采购开启
        boolean workflowPropertiesFlag = false;
        // These four modules are mapped to the purchase service and the flag forces the queue
        // path, even if the consumer list below does not include purchase.
        if(SERVICE_NAME_SPAREPART.equals(serviceName) || SERVICE_NAME_MATERIEL.equals(serviceName)
                || SERVICE_NAME_PURCHASE.equals(serviceName) || SERVICE_NAME_NAVIGATION.equals(serviceName)) {
            serviceName = SERVICE_NAME_PURCHASE;
            workflowPropertiesFlag = true;
        }
        // 模块名转服务名
        if(null != workflowProperties.getConsumerModules()) {
            // consumerModules maps a service name to the modules it serves; a matching entry
            // replaces the service name, including one set by the purchase mapping above.
            final Map.Entry<String, List<String>> targetEntry = workflowProperties.getConsumerModules().entrySet().stream().filter(entry -> entry.getValue().contains(moduleName)).findAny().orElse(null);
            if(null != targetEntry) {
                serviceName = targetEntry.getKey();
            }
        }

        // The queued path pushes the whole workflow as JSON onto the Redis list
        // "/topic/<service>/workflow/build"; the local path builds the elements and flow lines and
        // deploys them on this process engine.
        if((null != workflowProperties.getConsumers() && workflowProperties.getConsumers().contains(serviceName)) || workflowPropertiesFlag) {
            // 由服务消费者创建部署模型
            redisTemplate.opsForList().leftPush("/topic/" + serviceName + "/workflow/build", JSONObject.toJSONString(workflow));
        } else {
            // 本地直接创建部署模型
            new ActivitiWorkflowBuilder(workflow).addFlowElement().addFlowLine().build(processEngine);
        }
    }

    private boolean insert(Workflow entity) {
        return workflowConfigService.insert(entity);
    }

    private boolean updateById(Workflow entity) {
        return workflowConfigService.updateById(entity);
    }

    private String getStartInfo(String startUserId, Object startTime) {
        // Example: user "u1" at time 5000 gives "u1|5000"; a null user or time becomes empty, as
        // in "|5000".
        return  (null != startUserId ? startUserId : "") + "|" + (null != startTime ? String.valueOf(startTime) : "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, BaseMapper<?>> getEntityClassBaseMapperMap() {
        // The map is filled only while it is empty. If no mapper resolves, every call rescans the
        // context, and concurrent first calls put the same keys twice, which the concurrent map
        // absorbs.
        if(entityClassBaseMapperMap.isEmpty()) {
            ContextWrapper.getApplicationContext().getBeansOfType(BaseMapper.class).values().forEach(baseMapper->{
                try{
                    // This assumes the bean class's first interface is the mapper interface, whose
                    // first generic interface is BaseMapper<Entity>; beans of another shape raise
                    // ClassCastException and are left out.
                    Class<?> entityClass = (Class<?>) ((ParameterizedType) ((Class<?>) baseMapper.getClass().getGenericInterfaces()[0]).getGenericInterfaces()[0]).getActualTypeArguments()[0];
                    entityClassBaseMapperMap.put(entityClass.getName(), baseMapper);
                }catch (ClassCastException ignored){}// 无法解析实体类型的mapper则忽略
            });
        }
        return entityClassBaseMapperMap;
    }

    /**
     * 若当前用户是流程下一待办任务的审批人，则自动提交该任务
     */
    private void skipAdjacentSameApprover(ProcessInstance instance) {
        // Without a current user there is nobody to act for, so nothing is auto-submitted.
        if(null == getCurrentUserId()) {
            return;
        }
        final String businessCode = selectById(instance.getProcessDefinitionKey()).getBusinessCode();
        String vesselId = null;
        // 获取对应表的服务实现
        Map<String, BeanWorkFlowProvider> beanMap = ContextWrapper.getApplicationContext().getBeansOfType(BeanWorkFlowProvider.class);
        if(null != beanMap) {
            // The provider bean is looked up under the name StringUtils.underlineToCamel makes
            // from the lower-cased business code with '-' replaced by '_'; with no such bean the
            // record has no vessel and the vessel check is skipped.
            BeanWorkFlowProvider service = beanMap.get(StringUtils.underlineToCamel(businessCode.toLowerCase().replace("-", "_")));
            if(null != service) {
                vesselId = service.getVesselId(instance.getBusinessKey());
            }
        }

        // 当前用户下的待办任务
        final List<String> currentWorkflows = Lists.newArrayList(instance.getProcessDefinitionKey());
        final String currentBusinessKey = instance.getBusinessKey();
        Task task = ActivitiTaskUtils.getActiveTask(getCurrentUserId(), getCurrentUserRoles(), currentWorkflows, currentBusinessKey);
        // For a record tied to a vessel, the user must be among the staff assigned to that vessel
        // for their roles, or no task is submitted.
        if(!StringUtils.isEmpty(vesselId)) {
            // 若该业务关联船舶，则当前用户须在该船舶的指定人员中，否则不提交
            final List<String> staffIds =  staffVesselService.findStaffIdsWithVesselAndRoles(vesselId, getCurrentUserRoles());
            if(!staffIds.contains(getCurrentUserId())) {
                return;
            }
            // 会签节点根据会签规则提交
            if(null != task && ActivitiCountersignUtils.isCountersignTask(task)) {
                // The countersign type is read from the node of the current task.
                UserTask userTask = ActivitiTaskUtils.getUserTask(task.getProcessDefinitionId(), task.getTaskDefinitionKey());
                if(null != userTask) {
                    if(ActivitiCountersignUtils.isCountersignatureTask(userTask)) {
                        handle(task.getId(), true, "_PLACEHOLDER_", false);// 会签
                        return;
                    } else {
                        // An auto-submission approves; a non-approval would record an objection.
                        handle(task.getId(), true, "_PLACEHOLDER_", false);// 或签
                        return;
                    }
                }
            }
        }
        // 除会签节点外其他情况都直接提交
        if(null != task) {
            // handle approves with "_PLACEHOLDER_" as the opinion, and it may call back into this
            // method when the workflow's skipAdjacentFlag is set.
            handle(task.getId(), true, "_PLACEHOLDER_", false);
        }
    }

    private void saveHistory(String businessId, String taskName, String staffId, String auditMind, boolean approved)  {
        AuditHistory auditHistory=new AuditHistory();
        auditHistory.setBusinessId(businessId);
        auditHistory.setStaffId(staffId);
        auditHistory.setTaskName(taskName);
        auditHistory.setAuditOpinion(auditMind);
        // The approval result is stored as "1" for approved and "0" for objected or rejected.
        auditHistory.setAdoptFlag(approved ? "1" : "0");
        auditHistoryService.create(auditHistory);
    }
}
