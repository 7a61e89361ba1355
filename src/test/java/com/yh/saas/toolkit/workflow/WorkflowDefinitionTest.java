/*
 * Exercises the definition side of workflows. Tests create workflows through workflowService and
 * inspect the deployed BPMN model: element ids, candidates, form keys, conditions and listeners.
 * They also check what happens instead of deployment: group-level workflows (no company) are only
 * stored, consumer modules are pushed as JSON to a Redis build list, and purchase workflows are
 * deployed by the config consumer. The remaining tests cover how changes replace or edit stored
 * workflows, the lookup methods, and the process diagram.
 */
package com.yh.saas.toolkit.workflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.winsea.svc.base.workflow.entity.Workflow;
import com.winsea.svc.base.workflow.entity.WorkflowListener;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.yh.saas.toolkit.workflow.message.WorkflowConfigConsumer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/** Define, consume build messages, change, look up, diagram. */
class WorkflowDefinitionTest extends WorkflowTestSupport {

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private WorkflowConfigConsumer workflowConfigConsumer;

    /**
     * Takes the latest version, because one key can be deployed more than once.
     */
    private Process deployedProcess(String workflowId) {
        return repositoryService.getBpmnModel(repositoryService.createProcessDefinitionQuery().processDefinitionKey(workflowId).latestVersion().singleResult().getId()).getMainProcess();
    }

    private boolean deployed(String workflowId) {
        return repositoryService.createProcessDefinitionQuery().processDefinitionKey(workflowId).count() > 0;
    }

    @Test
    void createDeploysTwoNormalSteps() {
        String id = workflowService.create(workflow("FINANCE-PAY", "C1",
                step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null), step("财务审核", WorkflowStep.StepType.NORMAL, "R_FIN", null)));
        Process process = deployedProcess(id);
        // Normal steps become user tasks named "task" plus their position in the step list.
        assertTrue(process.getFlowElement("task0") instanceof UserTask);
        assertTrue(process.getFlowElement("task1") instanceof UserTask);
    }

    @Test
    void createBuildsEveryStepKindWithListenersAndFormKey() {
        // Two comma-separated roles, department audit and a two-day overdue limit.
        WorkflowStep byRoles = step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR,R_FIN", null);
        byRoles.setDeptAuditEnabled(1);
        byRoles.setOverdueFlag("1");
        byRoles.setOverdueTime(2);
        byRoles.setOverdueTimeUnit(WorkflowStep.OverdueTimeUnit.DAY);
        WorkflowStep countersign = step("会签", WorkflowStep.StepType.COUNTERSIGN, "R_FIN", null);
        countersign.setCountersignType(WorkflowStep.CountersignType.ALL);
        WorkflowStep condition = amountOver100("条件");
        WorkflowStep placeholder = step("_PLACEHOLDER_", WorkflowStep.StepType.NORMAL, null, "U2");
        placeholder.setBranchNodeLocation(WorkflowStep.BranchNodeLocation.END);
        Workflow workflow = workflow("FINANCE-PAY", "C1", byRoles, step("财务审核", WorkflowStep.StepType.NORMAL, null, "U3,U4"),
                countersign, condition, placeholder, condition, step("财务审核", WorkflowStep.StepType.NORMAL, "R_FIN", null));
        // the condition step stands twice in the list, once for each branch that leaves its gateway
        condition.setIndex(3);
        WorkflowListener listener = new WorkflowListener();
        listener.setListenerId("auditListener");
        listener.setEvent("create");
        workflow.getListeners().add(listener);

        Process process = deployedProcess(workflowService.create(workflow));

        UserTask task0 = (UserTask) process.getFlowElement("task0");
        // Comma-separated roles are split into separate candidate groups.
        assertEquals(Arrays.asList("R_MGR", "R_FIN"), task0.getCandidateGroups());
        JSONObject formKey = JSONObject.parseObject(task0.getFormKey());
        assertEquals(1, formKey.getIntValue("deptAuditEnabled"));
        // Two days are stored as 2880, that is 2 × 24 × 60 minutes.
        assertEquals(2880, formKey.getIntValue("workflowStepOverdueTime"));
        assertNotNull(formKey.getString("workflowStepId"));
        assertEquals(Arrays.asList("U3", "U4"), ((UserTask) process.getFlowElement("task1")).getCandidateUsers());
        // A countersign step becomes a multi-instance task named "userTask" plus its position.
        UserTask userTask2 = (UserTask) process.getFlowElement("userTask2");
        // Signers are resolved from the roles when the task is reached, and each parallel instance
        // gets one of them as its assignee.
        assertEquals("${workflowUserServiceImpl.getUsersByRoles(\"R_FIN\")}", userTask2.getLoopCharacteristics().getInputDataItem());
        assertEquals("${countersignUser}", userTask2.getAssignee());
        assertNotNull(process.getFlowElement("exclusiveGateway3"));
        // Sequence flow ids join the source and target ids with "-"; both branches leaving
        // exclusiveGateway3 carry the same condition.
        assertEquals("${ amount > 100 }", ((SequenceFlow) process.getFlowElement("exclusiveGateway3-task4")).getConditionExpression());
        // The placeholder's name is kept as a literal candidate group.
        assertEquals(Arrays.asList("_PLACEHOLDER_"), ((UserTask) process.getFlowElement("task4")).getCandidateGroups());
        // A step marked END gets a flow to the end event.
        assertNotNull(process.getFlowElement("task4-endEvent"));
        assertEquals("${ amount > 100 }", ((SequenceFlow) process.getFlowElement("exclusiveGateway3-task6")).getConditionExpression());
        assertNotNull(process.getFlowElement("task6-endEvent"));
        for (FlowElement element : process.getFlowElements()) {
            if (element instanceof UserTask) {
                List<ActivitiListener> listeners = ((UserTask) element).getTaskListeners();
                // Every user task has the default listener first and the workflow's own listener
                // last.
                assertEquals("#{defaultWorkflowTaskListener}", listeners.get(0).getImplementation());
                assertEquals("#{auditListener}", listeners.get(listeners.size() - 1).getImplementation());
            }
        }
    }

    @Test
    void groupLevelWorkflowIsSavedNotDeployed() {
        // A null company makes this a group-level workflow: it is stored but not deployed.
        String id = workflowService.create(workflow("FINANCE-PAY", null, step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
        assertNotNull(workflowService.selectById(id));
        assertTrue(!deployed(id));
    }

    @Test
    void consumerModuleIsPushedToItsServiceQueue() {
        String id = workflowService.create(workflow("STORE-IN", "C1", step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
        String queue = "/topic/stock/workflow/build";
        // Finds this workflow's message in the build list of the service that consumes the module.
        String message = redisTemplate.opsForList().range(queue, 0, -1).stream().filter(json -> json.contains(id)).findFirst().orElse(null);
        // Removes the message so that later tests do not pick it up.
        redisTemplate.opsForList().remove(queue, 0, message);
        assertEquals(id, JSONObject.parseObject(message, Workflow.class).getId());
        assertTrue(!deployed(id));
    }

    @Test
    void purchaseWorkflowIsDeployedByTheConsumer() throws InterruptedException {
        String id = workflowService.create(workflow("PURCHASE-ORDER", "C1", step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
        // Deployment happens in the consumer, so the test polls up to 60 times, 250 ms apart,
        // which is 15 seconds at most.
        for (int i = 0; i < 60 && !deployed(id); i++) {
            Thread.sleep(250);
        }
        assertTrue(deployed(id));
        long definitions = repositoryService.createProcessDefinitionQuery().count();
        // A second pop must not deploy again, so the definition count stays the same.
        workflowConfigConsumer.popConfigMessage();
        assertEquals(definitions, repositoryService.createProcessDefinitionQuery().count());
    }

    @Test
    void changeInfoEditsGroupWorkflowInPlaceAndReplacesCompanyWorkflow() {
        String groupId = workflowService.create(workflow("FINANCE-PAY", null, step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
        Workflow change = workflow("FINANCE-PAY", null, step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null), step("财务审核", WorkflowStep.StepType.NORMAL, "R_FIN", null));
        change.setId(groupId);
        // A group workflow is edited in place and keeps its id.
        assertEquals(groupId, workflowService.changeInfo(change));
        assertEquals(2, workflowService.getWorkflowDetail(groupId).getSteps().size());
        assertEquals(groupId, workflowService.getLatestWorkflowByBusinessCodeAndCompId("FINANCE-PAY", null).getId());

        String companyId = workflowService.create(workflow("FINANCE-PAY", "C1", step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
        Workflow companyChange = workflow("FINANCE-PAY", "C1", step("财务审核", WorkflowStep.StepType.NORMAL, "R_FIN", null));
        companyChange.setId(companyId);
        // A company workflow is replaced: it gets a new id, the old one's latest flag becomes 0,
        // the new one's becomes 1, and the new one is deployed.
        String newId = workflowService.changeInfo(companyChange);
        assertNotEquals(companyId, newId);
        assertEquals(0, workflowService.selectById(companyId).getLatest());
        assertEquals(1, workflowService.selectById(newId).getLatest());
        assertTrue(deployed(newId));
    }

    @Test
    void lookupsAnswerFromStoredWorkflows() {
        // A unique business code keeps these lookups free of workflows from other tests.
        String code = "AUDIT-" + newKey();
        String first = workflowService.create(workflow(code, "C1", step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
        String second = workflowService.create(workflow(code, "C1", step("财务审核", WorkflowStep.StepType.NORMAL, "R_FIN", null)));
        workflowService.removeLatestWorkflow(first);
        login("U1");
        assertEquals("财务审核", workflowService.getWorkflowDetail(second).getSteps().get(0).getDesc());
        assertEquals(2, workflowService.getWorkflowDefinitions(code, "C1").size());
        assertEquals(second, workflowService.findLatestWorkflowByBusinessCode(code).getId());
        assertEquals(second, workflowService.getLatestWorkflowByBusinessCodeAndCompId(code, "C1").getId());
        assertEquals(2, workflowService.findWorkflowsByBusinessCode(code).size());
        // Ids come back in creation order.
        assertEquals(Arrays.asList(first, second), workflowService.findWorkflowIdsByBusinessCode(code));
        assertEquals(0, workflowService.selectById(first).getLatest());
    }

    @Test
    void processDiagramIsPngOrNull() throws Exception {
        String id = workflowService.create(workflow("FINANCE-PAY", "C1", step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null)));
        try (InputStream diagram = workflowService.getProcessDiagram(id)) {
            byte[] header = new byte[4];
            assertEquals(4, diagram.read(header));
            // The first four bytes must match the start of the PNG signature.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, header);
        }
        // An unknown workflow id yields null instead of a stream.
        assertNull(workflowService.getProcessDiagram("_unknown"));
    }

}
