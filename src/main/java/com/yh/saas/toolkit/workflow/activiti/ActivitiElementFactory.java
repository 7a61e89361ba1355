/*
 * Chooses the element builder for a step by its step type: NORMAL, COUNTERSIGN and CONDITION map
 * to the three subclasses, and any other type yields null.
 */
package com.yh.saas.toolkit.workflow.activiti;

import com.winsea.svc.base.workflow.entity.WorkflowStep;

public class ActivitiElementFactory {

    private ActivitiElementFactory() {
    }

    /**
     * 创建AbstractActivitiElement
     * @param process
     * @param currentStep
     * @return
     */
    public static AbstractActivitiElement createElement(final org.activiti.bpmn.model.Process process, final WorkflowStep currentStep) {
        // A step described as "_PLACEHOLDER_" gets that same text as its audit roles, so it builds
        // a group task even without configured auditors. This changes the step object itself.
        if ("_PLACEHOLDER_".equals(currentStep.getDesc())) {
            // 占位符的工作流
            currentStep.setAuditRoles("_PLACEHOLDER_");
        }

        AbstractActivitiElement element = null;
        switch (currentStep.getStepType()) {
            case NORMAL:
                element = new ActivitiNomalElement(process, currentStep);
                break;
            case COUNTERSIGN:
                element = new ActivitiCountersignElement(process, currentStep);
                break;
            case CONDITION:
                element = new ActivitiConditionElement(process, currentStep);
                break;
            default:
                break;
        }

        return element;
    }

}
