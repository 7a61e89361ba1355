/*
 * Exercises the step, condition, listener and user services directly, without starting any
 * process. Steps are stored in batches and read back to check the JSON form key and the branch
 * expression that createBatch writes. Condition lists are turned into expression strings, and
 * invalid variable names are rejected. Listeners are stored, found and removed by step id and by
 * flow id. Workflow and listener ids come from newKey. Condition step ids are fixed strings built
 * from the variable name.
 */
package com.yh.saas.toolkit.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.mapper.EntityWrapper;
import com.winsea.svc.base.workflow.entity.WorkflowListener;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.winsea.svc.base.workflow.entity.WorkflowStepCondition;
import com.yh.saas.toolkit.workflow.service.IWorkflowListenerService;
import com.yh.saas.toolkit.workflow.service.IWorkflowStepConditionService;
import com.yh.saas.toolkit.workflow.service.IWorkflowStepService;
import com.yh.saas.toolkit.workflow.service.IWorkflowUserService;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Step, condition and listener config, workflow users. */
class WorkflowStepConfigTest extends WorkflowTestSupport {

    @Autowired
    private IWorkflowStepService workflowStepService;

    @Autowired
    private IWorkflowStepConditionService workflowStepConditionService;

    @Autowired
    private IWorkflowListenerService workflowListenerService;

    @Autowired
    private IWorkflowUserService workflowUserService;

    /**
     * The step id is "S-" plus the variable name, so two conditions with the same name share a
     * step id.
     */
    private static WorkflowStepCondition condition(String name, WorkflowStepCondition.LogicalSymbol symbol, String value) {
        WorkflowStepCondition condition = new WorkflowStepCondition();
        condition.setStepId("S-" + name);
        condition.setVarName(name);
        condition.setLogicalSymbol(symbol);
        condition.setVarValue(value);
        return condition;
    }

    /**
     * A first-step copy with overdue flag "1" and the given time and unit. Passing null for both
     * checks the defaults.
     */
    private static WorkflowStep overdue(Integer time, WorkflowStep.OverdueTimeUnit unit) {
        WorkflowStep step = step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null);
        step.setOverdueFlag("1");
        step.setOverdueTime(time);
        step.setOverdueTimeUnit(unit);
        return step;
    }

    @Test
    void createBatchSetsFormKeyAndBranchExpression() {
        String workflowId = newKey();
        // Two days, which the form key stores in minutes: 2 × 24 × 60 = 2880.
        WorkflowStep step = overdue(2, WorkflowStep.OverdueTimeUnit.DAY);
        step.setWorkflowId(workflowId);
        step.setIndex(0);
        step.setDeptAuditEnabled(1);
        step.setBranchConditions(Arrays.asList(condition("amount", WorkflowStepCondition.LogicalSymbol.GE, "10")));
        // createBatch gives the step its id and writes formKey and branchExpression, as the reads
        // below show.
        workflowStepService.createBatch(Arrays.asList(step));

        WorkflowStep stored = workflowStepService.getDetailByWorkflowId(workflowId).get(0);
        // The form key is JSON carrying the step's own id, so the id exists before the key is
        // built.
        JSONObject formKey = JSONObject.parseObject(stored.getFormKey());
        assertEquals(stored.getId(), formKey.getString("workflowStepId"));
        assertEquals(1, formKey.getIntValue("deptAuditEnabled"));
        assertEquals(2880, formKey.getIntValue("workflowStepOverdueTime"));
        // One GE condition on amount with value 10 becomes this expression, with spaces inside the
        // braces and the number left unquoted.
        assertEquals("${ amount >= 10 }", stored.getBranchExpression());
        // Querying by the workflow_id column confirms that exactly one row was stored.
        assertEquals(1, workflowStepService.selectList(new EntityWrapper<WorkflowStep>().eq("workflow_id", workflowId)).size());
        workflowStepService.removeByWorkflowId(workflowId);
        assertEquals(0, workflowStepService.getDetailByWorkflowId(workflowId).size());
    }

    @Test
    void overdueTimeTurnsIntoMinutes() {
        WorkflowStep hours = overdue(3, WorkflowStep.OverdueTimeUnit.HOUR);
        // With time and unit both null the form key still gets 60 minutes.
        WorkflowStep unset = overdue(null, null);
        // A plain step with neither the overdue flag nor department audit set.
        WorkflowStep noDept = step("部门审核", WorkflowStep.StepType.NORMAL, "R_MGR", null);
        workflowStepService.createBatch(Arrays.asList(hours, unset, noDept));
        // 3 hours × 60 = 180 minutes. The step objects passed in are updated in place, so no
        // read-back is needed.
        assertEquals(180, JSONObject.parseObject(hours.getFormKey()).getIntValue("workflowStepOverdueTime"));
        assertEquals(60, JSONObject.parseObject(unset.getFormKey()).getIntValue("workflowStepOverdueTime"));
        // An unset department audit value is written back as 0 and then left out of the form key.
        assertEquals(0, noDept.getDeptAuditEnabled());
        assertFalse(JSONObject.parseObject(noDept.getFormKey()).containsKey("deptAuditEnabled"));
        assertFalse(JSONObject.parseObject(noDept.getFormKey()).containsKey("workflowStepOverdueTime"));
        assertNull(noDept.getBranchExpression());
    }

    @Test
    void branchExpressionJoinsQuotesAndRejects() {
        // GT with a decimal value, EQ with a value holding a quote and a backslash, and NE with a
        // negative number.
        List<WorkflowStepCondition> conditions = Arrays.asList(condition("amount", WorkflowStepCondition.LogicalSymbol.GT, "12.5"),
                condition("form.type", WorkflowStepCondition.LogicalSymbol.EQ, "a\"b\\c"), condition("level", WorkflowStepCondition.LogicalSymbol.NE, "-3"));
        // A null operator joins the parts with &&. Under == and != the value is quoted, with
        // quotes and backslashes escaped, while > leaves 12.5 bare.
        assertEquals("${ amount > 12.5 && form.type == \"a\\\"b\\\\c\" && level != \"-3\" }", workflowStepConditionService.generateBranchExpression(null, conditions));
        // OR joins the same parts with ||.
        assertEquals("${ amount > 12.5 || form.type == \"a\\\"b\\\\c\" || level != \"-3\" }",
                workflowStepConditionService.generateBranchExpression(WorkflowStep.BranchLogicOperator.OR, conditions));
        // A null condition list gives null, not an empty expression.
        assertNull(workflowStepConditionService.generateBranchExpression(WorkflowStep.BranchLogicOperator.AND, null));
        // A hyphen, a double dot, a leading digit or an empty name each raise
        // IllegalArgumentException, while a dotted path like form.type is accepted above.
        for (String name : Arrays.asList("form-amount", "a..b", "1a", "")) {
            assertThrows(IllegalArgumentException.class, () -> workflowStepConditionService.generateBranchExpression(null,
                    Arrays.asList(condition(name, WorkflowStepCondition.LogicalSymbol.LT, "1"))));
        }
    }

    @Test
    void conditionAndListenerServicesStoreAndReadBack() {
        WorkflowStepCondition condition = condition("qty", WorkflowStepCondition.LogicalSymbol.LE, "5");
        // createBatch stores the conditions and returns the expression built from them.
        assertEquals("${ qty <= 5 }", workflowStepConditionService.createBatch(WorkflowStep.BranchLogicOperator.AND, Arrays.asList(condition)));
        assertEquals(Arrays.asList(condition), workflowStepConditionService.findByStepIdList(Arrays.asList(condition.getStepId())));
        workflowStepConditionService.removeByStepId(condition.getStepId());
        assertEquals(0, workflowStepConditionService.findByStepIdList(Arrays.asList(condition.getStepId())).size());

        String flowId = newKey();
        WorkflowListener listener = new WorkflowListener();
        listener.setWorkflowId(flowId);
        // The step id is built from the flow key, so it is fresh on each run.
        listener.setStepId(flowId + "-step");
        listener.setListenerId("defaultWorkflowTaskListener");
        workflowListenerService.createBatch(Arrays.asList(listener));
        assertEquals(Arrays.asList(listener), workflowListenerService.findByStepId(flowId + "-step"));
        // Removing by step id also empties the lookup by flow id, since this one listener was the
        // only one stored under either.
        workflowListenerService.removeByStepId(flowId + "-step");
        assertEquals(0, workflowListenerService.findByFlowId(flowId).size());
        // Stored again to check removal by flow id.
        workflowListenerService.createBatch(Arrays.asList(listener));
        workflowListenerService.removeByFlowId(flowId);
        assertEquals(0, workflowListenerService.findByStepId(flowId + "-step").size());
    }

    @Test
    void workflowUsersComeFromRolesOrText() {
        // Two roles given as one comma-separated string; their users come back as a single list,
        // U2, U3, U4.
        assertEquals(Arrays.asList("U2", "U3", "U4"), workflowUserService.getUsersByRoles("R_MGR,R_FIN"));
        // Text input is split on commas and the ids keep their order.
        assertEquals(Arrays.asList("U1", "U2"), workflowUserService.getUsers("U1,U2"));
    }

}
