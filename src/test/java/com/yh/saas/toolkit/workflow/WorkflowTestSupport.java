/*
 * Shared base for the workflow tests. It runs them in one Spring Boot context with the workflow
 * service and Activiti's services injected. It also adds three beans a calling module would
 * supply: a checklist, a provider and a status listener. Their answers come from the static maps
 * and list that tests fill and read. Static helpers build steps and workflows, log a user in and
 * make unique business keys. Instance helpers query the engine for an instance's active task or a
 * variable. The current user is cleared after each test so no login carries over.
 */
package com.yh.saas.toolkit.workflow;

import com.winsea.svc.base.base.util.provider.BeanWorkFlowProvider;
import com.winsea.svc.base.security.entity.User;
import com.winsea.svc.base.security.util.AuthSecurityUtils;
import com.winsea.svc.base.workflow.entity.Workflow;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.winsea.svc.base.workflow.entity.WorkflowStepCondition;
import com.yh.saas.common.support.workflow.AbstractWorkflowTaskListener;
import com.yh.saas.common.support.workflow.IWorkflowTaskChecklist;
import com.yh.saas.toolkit.workflow.service.IWorkflowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/** One Spring context (the start's) for every test class, with the caller's beans a business module would add. */
@SpringBootTest
@Import(WorkflowTestSupport.CallerBeans.class)
abstract class WorkflowTestSupport {

    /**
     * Start time in base 36, fixed for the JVM, so keys made in separate runs against the same
     * database differ.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    /**
     * Counter appended after RUN. incrementAndGet keeps keys distinct even when called from
     * several threads.
     */
    private static final AtomicInteger KEYS = new AtomicInteger();

    /** Condition values per business key, read by the checklist bean "payChecklist". */
    static final Map<String, Map<String, Object>> CONDITIONS = new ConcurrentHashMap<>();

    /** Vessels per business key, read by the FINANCE-LOAN provider bean "financeLoan". */
    static final Map<String, String> VESSELS = new ConcurrentHashMap<>();

    /** "businessKey status alias isEnd" of each status change told to the listener bean "statusProbe". */
    static final List<String> STATUS_CHANGES = new CopyOnWriteArrayList<>();

    @Autowired
    protected IWorkflowService workflowService;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RuntimeService runtimeService;

    @Autowired
    protected TaskService taskService;

    @TestConfiguration
    static class CallerBeans {

        @Bean
        IWorkflowTaskChecklist<Map<String, Object>> payChecklist() {
            return new IWorkflowTaskChecklist<Map<String, Object>>() {
                @Override
                public Map<String, Object> getCondtionValueMap(String businessKey) {
                    // Null for any key a test has not put into CONDITIONS.
                    return CONDITIONS.get(businessKey);
                }

                @Override
                public List<Map<String, Object>> getRecords(List<String> businessKeys) {
                    // One row per key, in input order, with "record" set to "R-" plus the key;
                    // list tests expect exactly this value.
                    return businessKeys.stream().map(key -> Map.<String, Object>of("record", "R-" + key)).collect(Collectors.toList());
                }
            };
        }

        @Bean
        BeanWorkFlowProvider financeLoan() {
            return new BeanWorkFlowProvider() {
                @Override
                public String getVesselId(String businessKey) {
                    // Null when a test has set no vessel for the key.
                    return VESSELS.get(businessKey);
                }

                @Override
                public String getDeptId(String businessKey) {
                    // The remaining hooks all return null, so no department, notice text or return
                    // staff are supplied.
                    return null;
                }

                @Override
                public String getNotificeTask(String businessKey) {
                    return null;
                }

                @Override
                public String getNotificeReturn(String businessKey) {
                    return null;
                }

                @Override
                public String getNotificeMessage(String businessKey) {
                    return null;
                }

                @Override
                public List<String> getReturnStaffIds(String businessKey) {
                    return null;
                }
            };
        }

        @Bean
        AbstractWorkflowTaskListener statusProbe() {
            return new AbstractWorkflowTaskListener() {
                @Override
                public void handleStatusChanged(String businessKey, String status, String statusAlias, boolean isEnd) {
                    // Each call is stored as one space-joined line, so tests can compare whole
                    // strings.
                    STATUS_CHANGES.add(businessKey + " " + status + " " + statusAlias + " " + isEnd);
                }
            };
        }
    }

    @AfterEach
    void logout() {
        // Clears the user set by login so the next test starts with no current user.
        AuthSecurityUtils.setCurrentUser(null);
    }

    /**
     * Builds an unsaved step. Roles and users are passed through unchanged, and either may be
     * null.
     */
    static WorkflowStep step(String desc, WorkflowStep.StepType type, String roles, String users) {
        WorkflowStep step = new WorkflowStep();
        step.setDesc(desc);
        step.setStepType(type);
        step.setAuditRoles(roles);
        step.setAuditUsers(users);
        return step;
    }

    /** A condition step on "amount > 100"; it stands twice in a workflow's steps, once for each branch leaving its gateway. */
    static WorkflowStep amountOver100(String desc) {
        // A condition step audited by role R_MGR with one branch condition.
        WorkflowStep condition = step(desc, WorkflowStep.StepType.CONDITION, "R_MGR", null);
        WorkflowStepCondition amount = new WorkflowStepCondition();
        amount.setVarName("amount");
        amount.setLogicalSymbol(WorkflowStepCondition.LogicalSymbol.GT);
        amount.setVarValue("100");
        condition.setBranchConditions(Arrays.asList(amount));
        condition.setBranchSameNodeId("branch");
        return condition;
    }

    static Workflow workflow(String businessCode, String compId, WorkflowStep... steps) {
        Workflow workflow = new Workflow();
        workflow.setName(businessCode);
        workflow.setBusinessCode(businessCode);
        workflow.setCompId(compId);
        // Indexes follow argument order from 0 and overwrite any index already set.
        for (int i = 0; i < steps.length; i++) {
            steps[i].setIndex(i);
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size. Listeners start as an
        // empty list rather than null.
        workflow.setSteps(new ArrayList<>(Arrays.asList(steps)));
        workflow.setListeners(new ArrayList<>());
        return workflow;
    }

    static void login(String userId) {
        // Every logged-in user belongs to company "C1", the company the tests' workflows are
        // created under.
        AuthSecurityUtils.setCurrentUser(new User(userId, "C1"));
    }

    static String newKey() {
        // Keys take the form "BK-", the run, "-", then the counter.
        return "BK-" + RUN + "-" + KEYS.incrementAndGet();
    }

    Task activeTask(String workflowId, String businessKey) {
        // singleResult returns null when no task matches and throws when several do, so this suits
        // instances with one active task.
        return taskService.createTaskQuery().processDefinitionKey(workflowId).processInstanceBusinessKey(businessKey).active().singleResult();
    }

    Object variable(String workflowId, String businessKey, String name) {
        // The query covers only running instances, so the business key must name an instance that
        // has not ended.
        String instanceId = runtimeService.createProcessInstanceQuery().processDefinitionKey(workflowId).processInstanceBusinessKey(businessKey).singleResult().getId();
        return runtimeService.getVariable(instanceId, name);
    }

}
