/*
 * Exercises the runtime side of workflows end to end. Each test builds a workflow from the base
 * class helpers, creates it through workflowService, starts an instance under a logged-in starter
 * and a fresh business key, then drives tasks with claim, handle, activate, suspend and stop.
 * Results are checked against process variables, Activiti runtime and history queries, the notice
 * and audit-history beans, and Redis keys. Because those beans collect records from every test,
 * every lookup filters by the instance's business key.
 */
package com.yh.saas.toolkit.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.winsea.svc.base.base.entity.AuditHistory;
import com.winsea.svc.base.workflow.entity.Workflow;
import com.winsea.svc.base.workflow.entity.WorkflowListener;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.winsea.svc.notice.entity.NoticeNewsInfo;
import com.winsea.svc.notice.entity.NoticeTaskInfo;
import com.winsea.svc.notice.entity.base.BaseNotice;
import com.winsea.svc.stub.AuditHistoryServiceStub;
import com.winsea.svc.stub.NoticeNewsServiceStub;
import com.winsea.svc.stub.NoticeTaskServiceStub;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiCountersignUtils;
import com.yh.saas.toolkit.workflow.exception.WorkflowErrorCodeEnums;
import com.yh.saas.toolkit.workflow.exception.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.data.redis.core.StringRedisTemplate;

/** Start, claim, approve, reject, resubmit, suspend, stop and the notices. */
class WorkflowApprovalTest extends WorkflowTestSupport {

    /**
     * Collects to-do notices across all tests; notices() narrows them to one business key.
     */
    @Autowired
    private NoticeTaskServiceStub noticeTaskService;

    @Autowired
    private NoticeNewsServiceStub noticeNewsService;

    @Autowired
    private AuditHistoryServiceStub auditHistoryService;

    /**
     * Needed for finished tasks and ended instances, which runtime queries no longer return.
     */
    @Autowired
    private HistoryService historyService;

    /**
     * Used to check that the per-instance "notice:" key exists while the instance runs and is gone
     * once it ends.
     */
    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Returns only active tasks, so a suspended instance yields nothing until it is activated. A
     * countersign node yields one task per signer.
     */
    private List<Task> activeTasks(String workflowId, String businessKey) {
        return taskService.createTaskQuery().processDefinitionKey(workflowId).processInstanceBusinessKey(businessKey).active().list();
    }

    /**
     * Picks one signer's task out of the parallel countersign tasks, or null when no active task
     * has that assignee.
     */
    private Task taskOf(String workflowId, String businessKey, String assignee) {
        return activeTasks(workflowId, businessKey).stream().filter(task -> assignee.equals(task.getAssignee())).findFirst().orElse(null);
    }

    /**
     * Puts the countersign on role R_FIN first and a normal R_MGR step second. The tests expect
     * the countersign node to be userTask0 and the following step to be task1.
     */
    private String countersignFirst(WorkflowStep.CountersignType type) {
        WorkflowStep countersign = step("会签", WorkflowStep.StepType.COUNTERSIGN, "R_FIN", null);
        countersign.setCountersignType(type);
        return workflowService.create(workflow("FINANCE-PAY", "C1", countersign, step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
    }

    /**
     * Logs in before starting so the starter is the current user; the test at 249 expects
     * startUserId to equal it. A fresh key keeps each instance apart from the others.
     */
    private String started(String workflowId, String starter) {
        String key = newKey();
        login(starter);
        workflowService.startInstance(workflowId, key);
        return key;
    }

    private List<NoticeTaskInfo> notices(String businessKey) {
        return noticeTaskService.getNotices().stream().filter(notice -> businessKey.equals(notice.getBusinessId())).collect(Collectors.toList());
    }

    /**
     * A role step followed by a step for the single user U3, so one flow shows both a ROLE notice
     * and a STAFF notice.
     */
    private String twoSteps() {
        return workflowService.create(workflow("FINANCE-PAY", "C1",
                step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null), step("财务审核", WorkflowStep.StepType.NORMAL, null, "U3")));
    }

    @Test
    void startSetsStatusAndSendsToDoNotice() {
        // The expected status is "待" followed by the first step's description, and stepNumber
        // counts from 1.
        String id = twoSteps();
        String key = started(id, "U1");
        assertEquals("U1", variable(id, key, "startUserId"));
        assertEquals(1, variable(id, key, "stepNumber"));
        assertEquals("待部门审核", variable(id, key, "status"));
        // The first notice for a fresh key is the to-do notice for the first step's role.
        NoticeTaskInfo notice = notices(key).get(0);
        assertEquals("R_MGR", notice.getAcceptId());
        assertEquals(BaseNotice.AcceptStatus.ROLE, notice.getAcceptType());
        assertEquals(NoticeTaskInfo.NoticeTaskStatus.TO_BE_PROCESSED, notice.getNoticeTaskStatus());
    }

    @Test
    void startWithOperatorSkipsPlaceholderAndQuickAuditSubmitsCreatorTask() {
        // A "_PLACEHOLDER_" step has neither roles nor users.
        String placeholderFirst = workflowService.create(workflow("FINANCE-PAY", "C1",
                step("_PLACEHOLDER_", WorkflowStep.StepType.NORMAL, null, null), step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
        String key = newKey();
        login("U1");
        // The third argument names the operator; with it, the test expects the placeholder task0
        // to be passed over and task1 to be waiting.
        workflowService.startInstance(placeholderFirst, key, "U1");
        assertEquals("task1", activeTask(placeholderFirst, key).getTaskDefinitionKey());
        assertEquals("待部门审核", variable(placeholderFirst, key, "status"));

        Workflow quick = workflow("FINANCE-PAY", "C1", step("申请确认", WorkflowStep.StepType.NORMAL, null, "U1"), step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null));
        // The flag "1" makes a first step assigned to the starter (U1 here) submit itself, so the
        // instance waits at task1.
        quick.setCreatorQuickAuditFlag("1");
        String quickId = workflowService.create(quick);
        String quickKey = started(quickId, "U1");
        assertEquals("task1", activeTask(quickId, quickKey).getTaskDefinitionKey());
        assertEquals("待部门审核", variable(quickId, quickKey, "status"));
    }

    @Test
    void claimByAnotherUserIsRefused() {
        String id = twoSteps();
        String key = started(id, "U1");
        String taskId = activeTask(id, key).getId();
        login("U2");
        // The claim with no user argument goes to the logged-in U2.
        workflowService.claim(taskId);
        assertEquals("U2", activeTask(id, key).getAssignee());
        // Naming another user on a task U2 already holds must fail with TASK_REPEATED_CLAIMED
        // rather than reassign it.
        WorkflowException refused = assertThrows(WorkflowException.class, () -> workflowService.claim(taskId, "U3"));
        assertEquals(WorkflowErrorCodeEnums.TASK_REPEATED_CLAIMED, refused.getErrorCode());
    }

    @Test
    void approvalRecordsTaskHistoryNoticesAndEnd() {
        String id = twoSteps();
        String key = started(id, "U1");
        String taskId = activeTask(id, key).getId();
        login("U2");
        workflowService.claim(taskId);
        // After the claim, the to-do notice is expected to point at the claimer as STAFF instead
        // of the R_MGR role.
        NoticeTaskInfo receipt = notices(key).get(0);
        assertEquals("U2", receipt.getAcceptId());
        assertEquals(BaseNotice.AcceptStatus.STAFF, receipt.getAcceptType());
        // Arguments are task id, approve flag, opinion and the reapply flag; false keeps the
        // instance running.
        workflowService.handle(taskId, true, "ok", false);
        assertEquals("待财务审核", variable(id, key, "status"));
        assertEquals(2, variable(id, key, "stepNumber"));
        // The next step has a single user, so its notice goes to U3 as STAFF.
        assertTrue(notices(key).stream().anyMatch(notice -> "U3".equals(notice.getAcceptId()) && BaseNotice.AcceptStatus.STAFF == notice.getAcceptType()));

        // includeTaskLocalVariables is required, because flag, auditMind and operatorUserId are
        // stored as locals of the completed task.
        HistoricTaskInstance done = historyService.createHistoricTaskInstanceQuery().taskId(taskId).includeTaskLocalVariables().singleResult();
        assertEquals(true, done.getTaskLocalVariables().get("flag"));
        assertEquals("ok", done.getTaskLocalVariables().get("auditMind"));
        assertEquals("U2", done.getTaskLocalVariables().get("operatorUserId"));
        AuditHistory audit = auditHistoryService.getHistories().stream().filter(history -> key.equals(history.getBusinessId())).findFirst().get();
        // "1" marks an approval in the audit history.
        assertEquals("1", audit.getAdoptFlag());
        assertEquals("部门审核", audit.getTaskName());
        // The notice fetched at 295 is not fetched again, so these checks pass only if the stored
        // notice object is updated in place when the task is handled.
        assertEquals("U2", receipt.getHandlerId());
        assertEquals(NoticeTaskInfo.NoticeTaskStatus.PROCESSED, receipt.getNoticeTaskStatus());
        // The starter receives a news message once the step is approved.
        NoticeNewsInfo news = noticeNewsService.getNews().stream().filter(item -> key.equals(item.getBusinessId())).findFirst().get();
        assertEquals("U1", news.getAcceptId());
        assertEquals("您提交的付款单，部门经理李四已经审核通过。", news.getMessageContent());

        // The Redis key is expected while the instance runs and gone after U3's approval ends it,
        // which a runtime count of 0 confirms.
        assertTrue(redisTemplate.hasKey("notice:" + key));
        login("U3");
        workflowService.handle(activeTask(id, key).getId(), true, "fine", false);
        assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(key).count());
        assertFalse(redisTemplate.hasKey("notice:" + key));
    }

    @Test
    void countersignAllWaitsForEverySigner() {
        String id = countersignFirst(WorkflowStep.CountersignType.ALL);
        String key = started(id, "U1");
        // Sorted because parallel tasks come back in no fixed order; R_FIN is expected to resolve
        // to U2, U3 and U4.
        assertEquals(Arrays.asList("U2", "U3", "U4"), activeTasks(id, key).stream().map(Task::getAssignee).sorted().collect(Collectors.toList()));
        for (String signer : Arrays.asList("U3", "U4")) {
            login(signer);
            workflowService.handle(taskOf(id, key, signer).getId(), true, "ok", false);
            // Under ALL, status and step number stay on the countersign until the last signer
            // approves.
            assertEquals("待会签", variable(id, key, "status"));
            assertEquals(1, variable(id, key, "stepNumber"));
        }
        login("U2");
        workflowService.handle(taskOf(id, key, "U2").getId(), true, "ok", false);
        // Only after the third signer does the flow move to task1, with stepNumber 2.
        assertEquals("task1", activeTask(id, key).getTaskDefinitionKey());
        assertEquals("待部门审核", variable(id, key, "status"));
        assertEquals(2, variable(id, key, "stepNumber"));
        // A rejection without reapply at the next step is expected to return to the countersign
        // and recreate all three signer tasks, plus a RETURN notice ending in the reason.
        workflowService.handle(activeTask(id, key).getId(), false, "重签", false);
        assertEquals(3, activeTasks(id, key).size());
        assertTrue(notices(key).stream().anyMatch(notice -> notice.getNoticeTaskStatus() == NoticeTaskInfo.NoticeTaskStatus.RETURN && notice.getMessageContent().endsWith("退回原因: 重签")));
    }

    @Test
    void orSignEndsOnFirstApprovalAndObjectionOnlyDropsThatSigner() {
        String id = countersignFirst(WorkflowStep.CountersignType.ANY);
        String key = started(id, "U1");
        login("U3");
        // Under ANY, an objection removes only that signer's task: 3 tasks become 2.
        workflowService.handle(taskOf(id, key, "U3").getId(), false, "no", false);
        assertEquals(2, activeTasks(id, key).size());
        login("U4");
        // The first approval ends the or-sign node for everyone left.
        workflowService.handle(taskOf(id, key, "U4").getId(), true, "ok", false);
        Task department = activeTask(id, key);
        assertEquals("task1", department.getTaskDefinitionKey());
        assertEquals("待部门审核", variable(id, key, "status"));
        // The or-sign check is made per node, so the normal task1 in the same definition must
        // answer false.
        assertTrue(ActivitiCountersignUtils.isOrsignTask(department.getProcessDefinitionId(), "userTask0"));
        assertFalse(ActivitiCountersignUtils.isOrsignTask(department.getProcessDefinitionId(), "task1"));
        login("U2");
        workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
        // The end time in history shows the instance finished after the last step.
        assertNotNull(historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(key).singleResult().getEndTime());
    }

    @Test
    void conditionGatewayTakesChecklistValues() {
        WorkflowStep condition = amountOver100("部门审核");
        WorkflowStep finance = step("财务审核", WorkflowStep.StepType.NORMAL, "R_FIN", null);
        finance.setBranchNodeLocation(WorkflowStep.BranchNodeLocation.END);
        Workflow workflow = workflow("FINANCE-PAY", "C1", condition, finance, condition, step("总经理审核", WorkflowStep.StepType.NORMAL, null, "U4"));
        // Pins the condition step, which appears twice in the list, to position 0.
        condition.setIndex(0);
        // Names the checklist that the gateway reads its values from.
        workflow.setChecklistId("payChecklist");
        String id = workflowService.create(workflow);
        String key = started(id, "U1");
        // Stored after the start and before handle, so the amount (500, which meets the amount >
        // 100 condition) has to be read when the gateway is evaluated; the test then expects
        // task1.
        CONDITIONS.put(key, Map.of("amount", 500));
        login("U2");
        workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
        assertEquals("task1", activeTask(id, key).getTaskDefinitionKey());
    }

    @Test
    void adjacentSameApproverIsSkipped() {
        // U2 approves the first step and also holds R_FIN, the role of the adjacent second step.
        Workflow workflow = workflow("FINANCE-PAY", "C1", step("部门审核", WorkflowStep.StepType.NORMAL, null, "U2"), step("财务审核", WorkflowStep.StepType.NORMAL, "R_FIN", null));
        // With "1", the second step is expected to be skipped for the same approver, so one
        // approval ends the instance.
        workflow.setSkipAdjacentFlag("1");
        String id = workflowService.create(workflow);
        String key = started(id, "U1");
        login("U2");
        workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
        assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(key).count());

        WorkflowStep orSign = step("财务会签", WorkflowStep.StepType.COUNTERSIGN, "R_FIN", null);
        orSign.setCountersignType(WorkflowStep.CountersignType.ANY);
        Workflow onVessel = workflow("FINANCE-LOAN", "C1", step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null), orSign);
        onVessel.setSkipAdjacentFlag("1");
        String vesselId = workflowService.create(onVessel);
        String vesselKey = newKey();
        // Binds the instance's business key to vessel V1 before the start; this second workflow
        // checks that an or-sign step after U2's step is skipped in the same way.
        VESSELS.put(vesselKey, "V1");
        login("U1");
        workflowService.startInstance(vesselId, vesselKey);
        login("U2");
        workflowService.handle(activeTask(vesselId, vesselKey).getId(), true, "ok", false);
        assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(vesselKey).count());
        // Every audit record for the skipped steps is expected to show an approval ("1").
        assertTrue(auditHistoryService.getHistories().stream().filter(history -> vesselKey.equals(history.getBusinessId())).allMatch(history -> "1".equals(history.getAdoptFlag())));
    }

    @Test
    void rejectWithReapplySuspendsAndNotifiesStarter() {
        String id = twoSteps();
        String key = started(id, "U1");
        login("U2");
        workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
        login("U3");
        String taskId = activeTask(id, key).getId();
        // A reapply flag of true suspends the instance instead of moving it back.
        workflowService.handle(taskId, false, "缺发票", true);
        assertTrue(runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(key).singleResult().isSuspended());
        // The failure status is the step description followed by "失败".
        assertEquals("财务审核失败", variable(id, key, "status"));
        NoticeTaskInfo returned = notices(key).stream().filter(notice -> notice.getNoticeTaskStatus() == NoticeTaskInfo.NoticeTaskStatus.RETURN).findFirst().get();
        // The RETURN notice goes to the starter U1 and its message ends with the rejection reason.
        assertEquals("U1", returned.getAcceptId());
        assertTrue(returned.getMessageContent().endsWith("退回原因: 缺发票"), returned.getMessageContent());
    }

    @Test
    void rejectWithoutReapplyJumpsBackToFirstTask() {
        String id = twoSteps();
        String key = started(id, "U1");
        login("U2");
        workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
        login("U3");
        // Without reapply, the flow goes back to the first task and its status.
        workflowService.handle(activeTask(id, key).getId(), false, "重填", false);
        assertEquals("task0", activeTask(id, key).getTaskDefinitionKey());
        assertEquals("待部门审核", variable(id, key, "status"));
        assertTrue(notices(key).stream().anyMatch(notice -> notice.getNoticeTaskStatus() == NoticeTaskInfo.NoticeTaskStatus.RETURN && notice.getMessageContent().endsWith("退回原因: 重填")));
        // The step number resets to 1 and grows again on the next approval.
        assertEquals(1, workflowService.findWorkflowStepNumber(id, key));
        login("U2");
        workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
        assertEquals(2, workflowService.findWorkflowStepNumber(id, key));
    }

    @Test
    void objectionInCountersignAllReturnsAndTheNextRoundEnds() {
        WorkflowStep countersign = step("财务会签", WorkflowStep.StepType.COUNTERSIGN, "R_FIN", null);
        countersign.setCountersignType(WorkflowStep.CountersignType.ALL);
        String id = workflowService.create(workflow("FINANCE-REFUND", "C1",
                step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null), countersign, step("总经理审核", WorkflowStep.StepType.NORMAL, null, "U4")));
        // Runs the same scenario twice: rejecting without reapply, then with reapply.
        for (boolean reapply : new boolean[] {false, true}) {
            String key = started(id, "U1");
            login("U2");
            workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
            login("U3");
            // One signer's objection under ALL sends the whole countersign back.
            workflowService.handle(taskOf(id, key, "U3").getId(), false, "拒绝", reapply);
            if (reapply) {
                login("U1");
                // With reapply the instance is suspended, and activeTasks() ignores suspended
                // tasks until the starter activates it.
                workflowService.activateInstance(id, key);
            }
            // Either way, only task0 may remain; no signer tasks are left over from the rejected
            // round.
            assertEquals(Arrays.asList("task0"), activeTasks(id, key).stream().map(Task::getTaskDefinitionKey).collect(Collectors.toList()));
            login("U2");
            workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
            for (String signer : Arrays.asList("U2", "U3", "U4")) {
                login(signer);
                workflowService.handle(taskOf(id, key, signer).getId(), true, "ok", false);
            }
            // Still logged in as U4 from the loop, who is the assignee of the final 总经理审核 step.
            workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
            assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(key).count());
            assertNotNull(historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(key).singleResult().getEndTime());
        }
    }

    @Test
    void resubmitResumesOrRestartsOnNewerWorkflow() {
        String id = workflowService.create(workflow("FINANCE-REFUND", "C1",
                step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null), step("财务审核", WorkflowStep.StepType.NORMAL, null, "U3")));
        String key = started(id, "U1");
        login("U2");
        workflowService.handle(activeTask(id, key).getId(), true, "ok", false);
        login("U3");
        workflowService.handle(activeTask(id, key).getId(), false, "缺发票", true);
        login("U1");
        // With no newer workflow for the business code, activation returns the same id and resumes
        // the suspended instance at task0.
        assertEquals(id, workflowService.activateInstance(id, key));
        assertFalse(runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(key).singleResult().isSuspended());
        assertEquals("task0", activeTask(id, key).getTaskDefinitionKey());
        assertEquals(1, variable(id, key, "stepNumber"));
        assertEquals("待部门审核", variable(id, key, "status"));
        // startInfos is comma-separated, one entry per start, each beginning with the user id and
        // "|"; the resubmit added a second entry.
        String[] startInfos = ((String) variable(id, key, "startInfos")).split(",");
        assertEquals(2, startInfos.length);
        assertTrue(startInfos[1].startsWith("U1|"));

        login("U2");
        workflowService.handle(activeTask(id, key).getId(), false, "重提", true);
        // A newer workflow for the same business code exists before the next activation.
        String newer = workflowService.create(workflow("FINANCE-REFUND", "C1", step("财务审核", WorkflowStep.StepType.NORMAL, null, "U3")));
        login("U1");
        // Activation now returns the newer id, removes the instance under the old definition and
        // starts one at the newer definition's task0.
        assertEquals(newer, workflowService.activateInstance(id, key));
        assertEquals(0, runtimeService.createProcessInstanceQuery().processDefinitionKey(id).count());
        assertEquals("task0", activeTask(newer, key).getTaskDefinitionKey());
    }

    @Test
    void suspendAndStop() {
        String id = twoSteps();
        String key = started(id, "U1");
        workflowService.suspendInstance(id, key);
        assertTrue(runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(key).singleResult().isSuspended());
        // Stopping works on a suspended instance and removes it from the runtime.
        workflowService.stopInstance(id, key, "撤销");
        assertEquals(0, runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(key).count());
    }

    @Test
    void listenersHearStatusInEnglishAndReferralEndsWithItsProcess() {
        Workflow workflow = workflow("FINANCE-PAY", "C1", step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null));
        WorkflowListener probe = new WorkflowListener();
        // The listener id names a bean that records status changes into STATUS_CHANGES on task
        // create events.
        probe.setListenerId("statusProbe");
        probe.setEvent("create");
        workflow.setListeners(new ArrayList<>(Arrays.asList(probe)));
        String id = workflowService.create(workflow);
        String key = started(id, "U1");
        login("U2");
        Task task = activeTask(id, key);
        // Sets a referral target as a task-local variable before the task is handled.
        taskService.setVariableLocal(task.getId(), "workflowReferralStaffId", "U3");
        workflowService.handle(task.getId(), true, "ok", false);
        String stopped = started(id, "U1");
        // The referral from the first instance must not carry over: the new instance's task has no
        // assignee.
        assertNull(activeTask(id, stopped).getAssignee());
        workflowService.stopInstance(id, stopped, "撤销");
        // A stop with an empty reason on a third instance; the filter below leaves its records
        // out.
        workflowService.stopInstance(id, started(id, "U1"), "");
        // Each record reads key, status, English status and whether the process ended. The filter
        // keeps every record of the first instance but only the stop record of the second, so that
        // instance's start status is excluded.
        assertEquals(Arrays.asList(key + " 待部门审核 Waiting for the Department review false", key + " 已完成 Completed true", stopped + " 撤销 Withdrawn false"),
                STATUS_CHANGES.stream().filter(change -> change.startsWith(key + " ") || change.startsWith(stopped + " 撤销")).collect(Collectors.toList()));
    }

    @Test
    void departmentFilterKeepsStarterDepartmentOrRefuses() {
        WorkflowStep byDept = step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR,R_FIN", null);
        // With department audit on, the candidate roles are narrowed to those in the starter's
        // department; only R_MGR is expected to remain, with one identity link.
        byDept.setDeptAuditEnabled(1);
        String id = workflowService.create(workflow("FINANCE-PAY", "C1", byDept));
        String key = started(id, "U1");
        assertEquals(Arrays.asList("R_MGR"), notices(key).stream().map(NoticeTaskInfo::getAcceptId).collect(Collectors.toList()));
        assertEquals(1, taskService.getIdentityLinksForTask(activeTask(id, key).getId()).size());

        WorkflowStep financeOnly = step("财务审核", WorkflowStep.StepType.NORMAL, "R_FIN", null);
        financeOnly.setDeptAuditEnabled(1);
        String financeId = workflowService.create(workflow("FINANCE-PAY", "C1", financeOnly));
        login("U1");
        // the engine wraps what a task listener throws
        ActivitiException refused = assertThrows(ActivitiException.class, () -> workflowService.startInstance(financeId, newKey()));
        // A step whose only role has no candidate in the starter's department refuses the start,
        // and WORKFLOW_DEPT_CANDIDATE_NULL is the root cause.
        assertEquals(WorkflowErrorCodeEnums.WORKFLOW_DEPT_CANDIDATE_NULL, ((WorkflowException) NestedExceptionUtils.getRootCause(refused)).getErrorCode());
    }

}
