package com.yh.saas.toolkit.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.winsea.svc.base.workflow.entity.Workflow;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.yh.saas.toolkit.workflow.service.IWorkflowService;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class WorkflowDefinitionTest {

    @Autowired
    private IWorkflowService workflowService;

    @Autowired
    private RepositoryService repositoryService;

    @Test
    void createDeploysCompanyWorkflow() {
        Workflow workflow = new Workflow();
        workflow.setName("pay");
        workflow.setBusinessCode("FINANCE-PAY");
        workflow.setCompId("C1");
        List<WorkflowStep> steps = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            WorkflowStep step = new WorkflowStep();
            step.setIndex(i);
            step.setDesc(i == 0 ? "部门审核" : "财务审核");
            step.setStepType(WorkflowStep.StepType.NORMAL);
            step.setAuditRoles(i == 0 ? "R_MGR" : "R_FIN");
            steps.add(step);
        }
        workflow.setSteps(steps);
        workflow.setListeners(new ArrayList<>());
        String id = workflowService.create(workflow);
        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().processDefinitionKey(id).singleResult();
        assertNotNull(definition);
        assertNotNull(repositoryService.getBpmnModel(definition.getId()).getMainProcess().getFlowElement("task1"));
    }

}
