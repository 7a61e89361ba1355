/*
 * Reads Activiti history and turns it into WorkflowHistoricTask records and paged instance lists.
 * Per-key history walks every historic process instance of the business key: real tasks are
 * converted (approval flag and audit text from task-local variables, operator name and role,
 * English task name), tasks without an approval flag are dropped, and one synthetic "submitted"
 * entry is added per submission found in the instance's startInfos variable. Paged queries by
 * starter or checker share getHistoryInstances, which can enrich rows through a checklist bean
 * named on the first workflow. English task names depend on the current user's company, so every
 * conversion needs a logged-in user context.
 */
package com.yh.saas.toolkit.workflow.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.baomidou.mybatisplus.plugins.Page;
import com.google.common.collect.Lists;
import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.entity.CommonStaff;
import com.winsea.svc.base.base.entity.LanguageChange;
import com.winsea.svc.base.base.service.ICommonStaffService;
import com.winsea.svc.base.base.service.ILanguageChangeService;
import com.winsea.svc.base.security.util.AuthSecurityUtils;
import com.winsea.svc.base.workflow.entity.Workflow;
import com.winsea.svc.base.workflow.entity.WorkflowHistoricTask;
import com.yh.saas.common.support.util.BeanUtils;
import com.yh.saas.common.support.util.ContextWrapper;
import com.yh.saas.common.support.workflow.IWorkflowTaskChecklist;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiHistoryUtils;
import com.yh.saas.toolkit.workflow.service.IWorkflowHistoryService;
import com.yh.saas.toolkit.workflow.service.IWorkflowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.apache.shiro.util.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class WorkflowHistoryServiceImpl implements IWorkflowHistoryService {

    /**
     * Task name of the synthetic submission entries; getInstanceHistories(businessKey) filters on
     * it. The entries are built with the same literal text, so the two must stay equal for that
     * filter to work.
     */
    public static final String START_EVENT_TASK_NAME = "已提交，待审核";

    /**
     * Injected as a lazy proxy, so the workflow service bean is resolved on first use rather than
     * when this bean is created.
     */
    @Autowired
    @Lazy
    private IWorkflowService workflowService;

    /**
     * Remote staff lookup used to fill operator names and major role names.
     */
    @SofaReference
    private ICommonStaffService staffService;

    @SofaReference
    private ILanguageChangeService languageChangeService;

    @Override
    public String getInstanceStartUserId(String workflowId, String businessKey) {
        return ActivitiHistoryUtils.findHistoricProcessInstance(workflowId, businessKey).getStartUserId();
    }

    @Override
    public Date getInstanceStartTime(String workflowId, String businessKey) {
        return ActivitiHistoryUtils.findHistoricProcessInstance(workflowId, businessKey).getStartTime();
    }

    /**
     * Drops "_PLACEHOLDER_" tasks and any task whose converted record has no approval flag, i.e.
     * tasks without a "flag" task-local variable.
     */
    @Override
    public List<WorkflowHistoricTask> getInstanceHistories(String workflowId, String businessKey) {
        List<HistoricTaskInstance> historicTaskInstances = ActivitiHistoryUtils.getHistories(workflowId, businessKey);
        return historicTaskInstances.stream()
                .filter(historicTaskInstance -> !"_PLACEHOLDER_".equals(historicTaskInstance.getName()))
                .map(historicTaskInstance -> convertHistoricTaskInstanceToWorkflowHistoricTask(historicTaskInstance))
                .filter(historicTask -> null != historicTask.getApproved())
                .collect(Collectors.toList());
    }

    @Override
    public List<WorkflowHistoricTask> getInstanceHistories(String businessKey) {
        // Reuses the full list and removes the synthetic submission entries, matched both by task
        // name and by their "_PLACEHOLDER_" audit text; the newest-first order is kept.
        return getInstanceHistoriesWithStartEvent(businessKey).stream()
                .filter(workflowHistoricTask -> !START_EVENT_TASK_NAME.equals(workflowHistoricTask.getTaskName()))
                .filter(workflowHistoricTask -> !"_PLACEHOLDER_".equals(workflowHistoricTask.getAuditMind()))
                .collect(Collectors.toList());
    }

    @Override
    public List<WorkflowHistoricTask> getInstanceHistoriesWithStartEvent(String businessKey) {
        // One entry per process run started for this business key, possibly across several
        // workflows.
        List<HistoricProcessInstance> historicProcessInstances = ActivitiHistoryUtils.findHistoricProcessInstances(businessKey);
        List<WorkflowHistoricTask> allWorkflowHistoricTasks = historicProcessInstances.stream().map(historicProcessInstance -> {
            List<WorkflowHistoricTask> workflowHistoricTasks = new ArrayList<>();
            // The instance's process definition key is used directly as the workflow id for the
            // lookup and the task-history query.
            String associatedFlowId = historicProcessInstance.getProcessDefinitionKey();
            Workflow workflow = workflowService.selectById(associatedFlowId);
            // "-1" keeps the business code non-null when the workflow is gone, because
            // Collectors.groupingBy in the grouped variants rejects null keys.
            String businessCode = workflow != null? workflow.getBusinessCode() : "-1";
            workflowHistoricTasks.addAll(ActivitiHistoryUtils.getHistories(associatedFlowId, businessKey).stream()
                    .filter(historicTaskInstance -> !"_PLACEHOLDER_".equals(historicTaskInstance.getName()))
                    .map(historicTaskInstance -> convertHistoricTaskInstanceToWorkflowHistoricTask(historicTaskInstance).setBusinessCode(businessCode))
                    .filter(historicTask -> null != historicTask.getApproved())
                    .collect(Collectors.toList()));

            //解析每次提交的提交信息
            Object startInfos = historicProcessInstance.getProcessVariables().get("startInfos");

            // With no startInfos variable, a single entry is built from the instance's starter and
            // start time, so getStartTime must not be null here.
            if (null == startInfos) {
                //无提交信息时，取流程实例的发起人与发起时间
                startInfos = historicProcessInstance.getStartUserId() + "|" + historicProcessInstance.getStartTime().getTime();
            }
            // startInfos is read as comma-separated "userId|epochMillis" pairs: "u1|1000,u2|2000"
            // yields two submission entries, at 1000 ms and 2000 ms.
            workflowHistoricTasks.addAll(Arrays.asList(startInfos.toString().split(",")).stream()
                    .map(startInfoStr -> {
                        // The split pattern is the regex "[|]" because a bare "|" would be an
                        // empty alternation and split between every character.
                        String startUserId = startInfoStr.split("[|]")[0];
                        String startTimeStr = startInfoStr.split("[|]")[1];
                        // Every pair needs a "|" followed by a decimal millisecond value;
                        // otherwise the index access or parseLong throws and the whole call fails.
                        Date startTime = new Date(Long.parseLong(startTimeStr));

                        //为完成提交事件构造伪WorkflowHistoricTask
                        WorkflowHistoricTask workflowHistoricTask = new WorkflowHistoricTask();
                        workflowHistoricTask.setTaskName("已提交，待审核");
                        workflowHistoricTask.setTaskNameEn(getTaskNameEn(workflowHistoricTask.getTaskName()));
                        workflowHistoricTask.setStartTime(startTime);
                        // Start, claim and end all equal the submission time, so the entry lands
                        // at that moment in the end-time sort.
                        workflowHistoricTask.setClaimTime(startTime);
                        workflowHistoricTask.setEndTime(startTime);
                        workflowHistoricTask.setOperatorId(startUserId);
                        workflowHistoricTask.setBusinessCode(businessCode);
                        // Approved true keeps the entry consistent with real tasks, which all
                        // carry a flag; "_PLACEHOLDER_" marks it for removal by the plain variant.
                        workflowHistoricTask.setApproved(true);
                        workflowHistoricTask.setAuditMind("_PLACEHOLDER_");
                        setHistoricTaskAdditionalUserInfo(workflowHistoricTask, startUserId);
                        return workflowHistoricTask;
                    }).collect(Collectors.toList()));
            return workflowHistoricTasks;
        }).flatMap(list -> list.stream()).collect(Collectors.toList());
        // Newest first by end time across all instances; Comparator.comparing needs every end time
        // non-null, which the claim-time fallback during conversion provides for claimed tasks.
        Collections.sort(allWorkflowHistoricTasks, Comparator.comparing(WorkflowHistoricTask::getEndTime).reversed());
        return allWorkflowHistoricTasks;
    }

    @Override
    public Map<String, List<WorkflowHistoricTask>> getInstancesHistories(String businessKey) {
        return getInstanceHistories(businessKey).stream()
                .collect(Collectors.groupingBy(WorkflowHistoricTask::getBusinessCode));
    }

    @Override
    public Map<String, List<WorkflowHistoricTask>> getInstancesHistoriesWithStartEvent(String businessKey) {
        return getInstanceHistoriesWithStartEvent(businessKey).stream()
                .collect(Collectors.groupingBy(WorkflowHistoricTask::getBusinessCode));
    }

    @Override
    public Page<Object> getUserHistoryInstances(String userId, List<String> workflowIds, int current, int size) {
        // Returns null, not an empty page, when no workflow ids are given.
        if (CollectionUtils.isEmpty(workflowIds)) {
            return null;
        }
        HistoricProcessInstanceQuery query = ActivitiHistoryUtils.getHistoricProcessInstanceQueryByUser(userId, workflowIds);
        // Only the first workflow id decides how the rows of the whole page are enriched.
        return getHistoryInstances(query, workflowIds.get(0), current, size);
    }

    @Override
    public Page<Object> getCheckerHistoryInstances(String checkerId, List<String> workflowIds, int current, int size) {
        if (CollectionUtils.isEmpty(workflowIds)) {
            return null;
        }
        HistoricProcessInstanceQuery query = ActivitiHistoryUtils.getHistoricProcessInstanceQueryByChecker(checkerId, workflowIds);
        return getHistoryInstances(query, workflowIds.get(0), current, size);
    }

    @Override
    public List<String> getCheckerHisInstBusinessKeysByCode(String checkerId, String businessCode) {
        // Returns an empty list when the business code has no workflows, so no query runs with an
        // empty id list.
        List<String> workflowIds = workflowService.findWorkflowIdsByBusinessCode(businessCode);
        if (CollectionUtils.isEmpty(workflowIds)) {
            return new ArrayList<>();
        }
        return ActivitiHistoryUtils.getHistoricProcessInstanceQueryByChecker(checkerId, workflowIds).list()
                .stream()
                .map(HistoricProcessInstance::getBusinessKey)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getCheckerHisInstBusinessKeysByFlowId(String checkerId, String workflowId) {
        // Wraps the single id in a one-element list; unlike the list variant there is no empty
        // check.
        return ActivitiHistoryUtils.getHistoricProcessInstanceQueryByChecker(checkerId, Lists.newArrayList(workflowId)).list()
                .stream()
                .map(HistoricProcessInstance::getBusinessKey)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getCheckerHisInstBusinessKeysByFlowIds(String checkerId, List<String> workflowIds) {
        if (CollectionUtils.isEmpty(workflowIds)) {
            return new ArrayList<>();
        }
        return ActivitiHistoryUtils.getHistoricProcessInstanceQueryByChecker(checkerId, workflowIds).list()
                .stream()
                .map(HistoricProcessInstance::getBusinessKey)
                .collect(Collectors.toList());
    }

    /**
     * Pages are 1-based: current 3 with size 10 reads rows from offset 20, ten at most, while
     * count() gives the total over all matches.
     */
    private Page<Object> getHistoryInstances(HistoricProcessInstanceQuery query, String workflowId, int current, int size) {
        List<HistoricProcessInstance> historicProcessInstances = query.listPage((current - 1) * size, size);
        return generateIPage(current, size, query.count(), getProcessInstanceDetailInfos(workflowId, historicProcessInstances));
    }

    private JSONArray getProcessInstanceDetailInfos(String workflowId, List<HistoricProcessInstance> historicProcessInstances) {
        // The id must resolve to a workflow, since its checklist id is read without a null check.
        Workflow workflow = workflowService.selectById(workflowId);
        if (null == workflow.getChecklistId()) {
            // Without a checklist the page holds the historic instances serialized as they are.
            return JSONObject.parseArray(JSONObject.toJSONString(historicProcessInstances));
        }
        // The checklist bean receives the page's business keys in instance order.
        List<?> results = getChecklistImpl(workflow.getChecklistId()).getRecords(historicProcessInstances.stream().map(historicProcessInstance -> historicProcessInstance.getBusinessKey()).collect(Collectors.toList()));
        JSONArray jsonArray = JSONObject.parseArray(JSONObject.toJSONString(results));
        // Record i is paired with instance i, so getRecords must return exactly one record per key
        // in the same order for the added fields to match.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            HistoricProcessInstance historicProcessInstance = historicProcessInstances.get(i);
            // An instance counts as ended once it has an end time; flag and status are copied from
            // its process variables.
            boolean isEnd = null != historicProcessInstance.getEndTime();
            jsonObj.put("isEnd", isEnd);
            jsonObj.put("businessKey", historicProcessInstance.getBusinessKey());
            Map<String, Object> variables = historicProcessInstance.getProcessVariables();
            jsonObj.put("flag", variables.get("flag"));
            jsonObj.put("status", variables.get("status"));
        }
        return jsonArray;
    }

    private WorkflowHistoricTask convertHistoricTaskInstanceToWorkflowHistoricTask(HistoricTaskInstance historicTaskInstance) {
        // Generic property copy; taskId and taskName are then set explicitly from getId and
        // getName.
        WorkflowHistoricTask historicTask = (WorkflowHistoricTask) BeanUtils.map(historicTaskInstance, WorkflowHistoricTask.class);
        historicTask.setTaskId(historicTaskInstance.getId());
        historicTask.setTaskName(historicTaskInstance.getName());
        historicTask.setTaskNameEn(getTaskNameEn(historicTaskInstance.getName()));
        // A task that was claimed but not finished takes its claim time as end time, giving the
        // later sort a value.
        historicTask.setEndTime(null != historicTask.getEndTime()? historicTask.getEndTime() : historicTask.getClaimTime());
        Map<String, Object> taskLocalVariables = historicTaskInstance.getTaskLocalVariables();
        // Approval stays unset when the task has no "flag" local variable, and such tasks are
        // filtered out by the callers.
        if (null != taskLocalVariables.get("flag")) {
            historicTask.setApproved((Boolean) taskLocalVariables.get("flag"));
        }
        if (null != taskLocalVariables.get("auditMind")) {
            historicTask.setAuditMind((String) taskLocalVariables.get("auditMind"));
        }
        if (null != taskLocalVariables.get("operatorUserId")) {
            String operatorId = (String) taskLocalVariables.get("operatorUserId");
            historicTask.setOperatorId(operatorId);
            //补充信息
            CommonStaff staffInfo = staffService.getStaffInfoExcludeDeleteFlag(operatorId);
            if (null != staffInfo) {
                historicTask.setOperatorName(staffInfo.getStaffName());
                historicTask.setOperatorMajorRoleName(staffInfo.getMajorRoleName());
            }

        }
        return historicTask;
    }

    /**
     * Used only for synthetic submission entries: the name comes from the staff record, the role
     * from any one of the staff roles whose major value is "1".
     */
    private WorkflowHistoricTask setHistoricTaskAdditionalUserInfo(WorkflowHistoricTask historicTask, String operatorId) {
        CommonStaff staffInfo = staffService.selectById(operatorId);
        if (null != staffInfo) {
            historicTask.setOperatorName(staffService.selectById(operatorId).getStaffName());
            CommonRole majorRole = staffService.getStaffRoles(operatorId).stream()
                    .filter(staffRole -> staffRole != null && "1".equals(staffRole.getMajor()))
                    .findAny()
                    .orElse(null);
            if (null != majorRole) {
                historicTask.setOperatorMajorRoleName(majorRole.getRoleName());
            }
        }
        return historicTask;
    }

    /**
     * The checklist id is used as a Spring bean name; the bean must implement
     * IWorkflowTaskChecklist or the cast throws.
     */
    private IWorkflowTaskChecklist<?> getChecklistImpl(String checklistId) {
        return (IWorkflowTaskChecklist<?>) ContextWrapper.getApplicationContext().getBean(checklistId);
    }

    /**
     * 封装分页信息
     *
     * @param pageNumber
     * @param pageSize
     * @param total
     * @param records
     * @return
     */
    private Page<Object> generateIPage(int pageNumber, int pageSize, long total, List<Object> records) {
        // The page keeps the caller's 1-based number and size, the total from the query count and
        // the already-built records.
        Page<Object> page = new Page<>(pageNumber, pageSize);
        page.setTotal(total);
        page.setRecords(records);
        return page;
    }

    private String getTaskNameEn(String taskName) {
        // The English name is looked up per company, taken from the current authenticated user,
        // for the Chinese task name.
        String compId = AuthSecurityUtils.getCurrentUserInfo().getCompId();
        return languageChangeService.findLanguageBySourceType(compId, LanguageChange.LanguageStataus.CHINESE, taskName, LanguageChange.LanguageStataus.ENGLISH);
    }

}
