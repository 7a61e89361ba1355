/*
 * Checks the list and history queries of the workflow service against a two-step workflow. Before
 * each test the setup creates the workflow, starts two instances as U1 and has U2 pass the first
 * step of one of them. Each test then reads to-do lists, done keys, step progress, approval
 * histories or paged history views. The workflow's checklist id "payChecklist" matches the
 * checklist bean in the support class, whose rows fill the "record" column of list results. Tests
 * call login before acting, because handling and the per-user queries use the current user that
 * login sets.
 */
package com.yh.saas.toolkit.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.plugins.Page;
import com.google.common.collect.Lists;
import com.winsea.svc.base.workflow.entity.Workflow;
import com.winsea.svc.base.workflow.entity.WorkflowHistoricTask;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiHistoryUtils;
import com.yh.saas.toolkit.workflow.service.IWorkflowHistoryService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** To-do, done, progress, approval history, history pages and checker keys. */
class WorkflowListHistoryTest extends WorkflowTestSupport {

    /**
     * Business code of every workflow this class creates. Per-code lookups, and the maps returned
     * by the plural history methods, are keyed by it.
     */
    private static final String CODE = "FINANCE-LOAN";

    @Autowired
    private IWorkflowHistoryService workflowHistoryService;

    /**
     * Id returned by create. activeTask uses it as the Activiti process definition key, and the
     * service calls use it as the flow id.
     */
    private String id;

    /**
     * Business key of the instance that U2 has passed, so it stands at the second step, whose
     * auditor is user U3.
     */
    private String approved;

    /**
     * Business key of the instance left on the first step, whose auditors come from role R_MGR.
     */
    private String waiting;

    /** Two instances started by U1: "approved" passed by U2 and U3 and ended, "waiting" on U2's role. */
    @BeforeEach
    void twoInstances() {
        // The first step is assigned by role and the second directly to user U3. workflow()
        // numbers them 0 and 1 in this order.
        Workflow workflow = workflow(CODE, "C1", step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null), step("财务审核", WorkflowStep.StepType.NORMAL, null, "U3"));
        workflow.setChecklistId("payChecklist");
        id = workflowService.create(workflow);
        approved = newKey();
        waiting = newKey();
        // Starting as U1 makes U1 the start user of both instances, which getInstanceStartUserId
        // and getUserHistoryInstances later check.
        login("U1");
        workflowService.startInstance(id, approved);
        workflowService.startInstance(id, waiting);
        login("U2");
        // U2 passes the first step of "approved" with an opinion, moving it to U3's step.
        // "waiting" stays on the first step.
        workflowService.handle(activeTask(id, approved).getId(), true, "同意", false);
    }

    /** Lists by business code also hold the other tests' instances of that code. */
    private static void assertOnly(String expected, String unexpected, List<String> keys) {
        // Passing keys.toString() as the message shows the whole list when the check fails.
        assertTrue(keys.contains(expected) && !keys.contains(unexpected), keys.toString());
    }

    /**
     * Takes one field from each JSONObject row into a set, so the order of rows in the page does
     * not matter.
     */
    private static Set<Object> values(List<?> rows, String field) {
        return rows.stream().map(row -> ((JSONObject) row).get(field)).collect(Collectors.toSet());
    }

    @Test
    void toDoListsAndActiveTask() {
        // U2 is still the current user from setup. The total is 1 rather than 2 because the task
        // of "approved" now belongs to U3, so the list is limited to the current user.
        Page<Object> page = workflowService.getTaskList(Lists.newArrayList(id), 1, 10);
        assertEquals(1, page.getTotal());
        JSONObject row = (JSONObject) page.getRecords().get(0);
        assertEquals(waiting, row.getString("businessKey"));
        assertEquals("部门审核", row.getString("taskName"));
        assertEquals(id, row.getString("workflowId"));
        assertEquals(activeTask(id, waiting).getId(), row.getString("taskId"));
        // The record column holds what the checklist bean returns for this key: "R-" plus the key.
        assertEquals("R-" + waiting, row.getString("record"));
        assertEquals("待部门审核", row.getString("status"));
        assertEquals(Arrays.asList(waiting), workflowService.getTaskBusinessKeysByFlowId(id));
        assertOnly(waiting, approved, workflowService.getTaskBusinessKeysByCode(CODE));

        // Without a user argument the lookup is for the current user U2. For "approved", whose
        // task is U3's, it gives an empty object rather than null.
        assertEquals(id, workflowService.getActiveTask(Lists.newArrayList(id), waiting).getString("workflowId"));
        assertTrue(workflowService.getActiveTask(Lists.newArrayList(id), approved).isEmpty());
        login("U3");
        // The overload taking a user id finds U3's task on the second step.
        assertEquals("财务审核", workflowService.getActiveTask("U3", Lists.newArrayList(id), approved).getString("taskName"));
        assertTrue(workflowService.getActiveTask("U3", Lists.newArrayList(id), waiting).isEmpty());
    }

    @Test
    void doneKeysAndProgress() {
        // Only "approved" counts as done, because it is the only instance where U2 has handled a
        // task.
        assertEquals(Arrays.asList(approved), workflowService.getDoneTaskBusinessKeysByFlowId(id));
        assertOnly(approved, waiting, workflowService.getDoneTaskBusinessKeysByCode(CODE));
        // Step numbers count from 1: "approved" is at the second step and "waiting" at the first.
        assertEquals(2, workflowService.findWorkflowStepNumber(id, approved));
        assertEquals(1, workflowService.findWorkflowStepNumber(id, waiting));
        // True only for a task on the workflow's final step.
        assertTrue(workflowService.judgeBusinessLastStep(activeTask(id, approved).getId()));
        assertFalse(workflowService.judgeBusinessLastStep(activeTask(id, waiting).getId()));
    }

    @Test
    void approvalHistoryNewestFirstWithSubmissions() {
        login("U3");
        // U3 passes the second step, which ends "approved".
        workflowService.handle(activeTask(id, approved).getId(), true, "已核", false);
        // Newest first, holding only handled tasks; the start event is not among them.
        List<WorkflowHistoricTask> histories = workflowHistoryService.getInstanceHistories(approved);
        assertEquals(Arrays.asList("财务审核", "部门审核"), histories.stream().map(WorkflowHistoricTask::getTaskName).collect(Collectors.toList()));
        WorkflowHistoricTask finance = histories.get(0);
        assertEquals("王五", finance.getOperatorName());
        assertEquals("财务", finance.getOperatorMajorRoleName());
        assertEquals("Finance review", finance.getTaskNameEn());
        assertEquals("已核", finance.getAuditMind());
        assertTrue(finance.getApproved());
        assertEquals(CODE, finance.getBusinessCode());
        // The overload that also takes the workflow id returns the same two entries.
        assertEquals(2, workflowHistoryService.getInstanceHistories(id, approved).size());

        // With the start event included, the submission comes last, at index 2, after the two
        // handled steps.
        WorkflowHistoricTask submitted = workflowHistoryService.getInstanceHistoriesWithStartEvent(approved).get(2);
        assertEquals("已提交，待审核", submitted.getTaskName());
        assertEquals("Submitted", submitted.getTaskNameEn());
        assertEquals("张三", submitted.getOperatorName());
        assertEquals("申请人", submitted.getOperatorMajorRoleName());
        // The plural forms return a map keyed by business code. The start-event variant holds one
        // more entry: 3 against 2.
        assertEquals(2, workflowHistoryService.getInstancesHistories(approved).get(CODE).size());
        assertEquals(3, workflowHistoryService.getInstancesHistoriesWithStartEvent(approved).get(CODE).size());
        assertEquals("U1", workflowHistoryService.getInstanceStartUserId(id, approved));
        assertNotNull(workflowHistoryService.getInstanceStartTime(id, approved));

        String byU4 = newKey();
        // Starts a third instance with U4 as its start user, while U3 is still logged in.
        workflowService.startInstance(id, byU4, "U4");
        login("U2");
        // U2 rejects the first step (pass flag false). U1 then activates the instance again.
        workflowService.handle(activeTask(id, byU4).getId(), false, "补材料", true);
        login("U1");
        workflowService.activateInstance(id, byU4);
        // The user id "U" finds no instance, so only activations by exactly U1 are counted.
        assertEquals(1, ActivitiHistoryUtils.getHistoricInstancesOnActivate("U1", Lists.newArrayList(id)).size());
        assertTrue(ActivitiHistoryUtils.getHistoricInstancesOnActivate("U", Lists.newArrayList(id)).isEmpty());
        List<WorkflowHistoricTask> resubmitted = workflowHistoryService.getInstancesHistoriesWithStartEvent(byU4).get(CODE);
        // Newest first: the submission recorded when U1 re-activated, then U2's rejection, then
        // U4's first submission.
        assertEquals(Arrays.asList("已提交，待审核 U1", "部门审核 U2", "已提交，待审核 U4"),
                resubmitted.stream().map(task -> task.getTaskName() + " " + task.getOperatorId()).collect(Collectors.toList()));
    }

    @Test
    void historyPagesAndCheckerKeys() {
        // Both instances were started by U1, so both rows appear in the first page.
        Page<Object> started = workflowHistoryService.getUserHistoryInstances("U1", Lists.newArrayList(id), 1, 10);
        assertEquals(2, started.getTotal());
        assertEquals(new HashSet<>(Arrays.asList(approved, waiting)), values(started.getRecords(), "businessKey"));
        assertEquals(new HashSet<>(Arrays.asList("R-" + approved, "R-" + waiting)), values(started.getRecords(), "record"));
        assertEquals(new HashSet<>(Arrays.asList("待财务审核", "待部门审核")), values(started.getRecords(), "status"));
        // Neither instance has ended in this test, since "approved" still waits on U3.
        assertEquals(new HashSet<>(Arrays.asList(false)), values(started.getRecords(), "isEnd"));
        // An empty list of flow ids gives null here, not an empty page.
        assertNull(workflowHistoryService.getUserHistoryInstances("U1", Lists.newArrayList(), 1, 10));

        // U2 has handled a task only in "approved", so exactly one row comes back.
        Page<Object> checked = workflowHistoryService.getCheckerHistoryInstances("U2", Lists.newArrayList(id), 1, 10);
        assertEquals(1, checked.getTotal());
        assertEquals(true, ((JSONObject) checked.getRecords().get(0)).get("flag"));
        assertOnly(approved, waiting, workflowHistoryService.getCheckerHisInstBusinessKeysByCode("U2", CODE));
        assertEquals(Arrays.asList(approved), workflowHistoryService.getCheckerHisInstBusinessKeysByFlowId("U2", id));
        assertEquals(Arrays.asList(approved), workflowHistoryService.getCheckerHisInstBusinessKeysByFlowIds("U2", Lists.newArrayList(id)));
        // An empty id list gives an empty list here, unlike the null returned by
        // getUserHistoryInstances.
        assertTrue(workflowHistoryService.getCheckerHisInstBusinessKeysByFlowIds("U2", Lists.newArrayList()).isEmpty());
    }

}
