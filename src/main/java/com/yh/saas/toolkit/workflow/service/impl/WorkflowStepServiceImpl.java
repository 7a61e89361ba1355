/*
 * Prepares workflow steps and saves them in one batch. For each step it builds a JSON formKey
 * holding the department-audit flag, the overdue time in minutes and a freshly generated step id.
 * It also sets the branch expression from the step's own conditions through
 * IWorkflowStepConditionService. The list is saved only after every step is filled in. The other
 * methods pass straight to the remote step config service.
 */
package com.yh.saas.toolkit.workflow.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.baomidou.mybatisplus.mapper.Wrapper;
import com.winsea.svc.base.workflow.configservice.IWorkflowStepConditionConfigService;
import com.winsea.svc.base.workflow.configservice.IWorkflowStepConfigService;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.yh.saas.common.support.util.IdGenerator;
import com.yh.saas.toolkit.workflow.service.IWorkflowStepConditionService;
import com.yh.saas.toolkit.workflow.service.IWorkflowStepService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 工作流节点业务类
 */
@Service
public class WorkflowStepServiceImpl implements IWorkflowStepService {

    @SofaReference
    private IWorkflowStepConfigService workflowStepConfigService;
    @SofaReference
    private IWorkflowStepConditionConfigService workflowStepConditionConfigService;

    @Autowired
    private IWorkflowStepConditionService workflowStepConditionService;

    @Override
    @Transactional
    public void createBatch(List<WorkflowStep> stepList) {
        // A null stepList throws NullPointerException here, before anything is saved.
        for (WorkflowStep workflowStep: stepList) {
            JSONObject jsonObject = new JSONObject();
            // 部门确认设置
            if (null != workflowStep.getDeptAuditEnabled() && 0 != workflowStep.getDeptAuditEnabled()) {
                jsonObject.put("deptAuditEnabled", workflowStep.getDeptAuditEnabled());
            } else {
                workflowStep.setDeptAuditEnabled(0);
            }
            // 节点超时时间设置
            if ("1".equals(workflowStep.getOverdueFlag())) {
                if(null==workflowStep.getOverdueTime()){
                    workflowStep.setOverdueTime(1);
                }
                int unit;
                // The time is converted to minutes: 2 DAY gives 2 * 1440 = 2880, and any other
                // unit, null included, counts as hours, so 3 gives 180.
                if(WorkflowStep.OverdueTimeUnit.DAY==workflowStep.getOverdueTimeUnit()){
                    unit = 60 * 24;
                }else{
                    unit = 60;
                }
                jsonObject.put("workflowStepOverdueTime", workflowStep.getOverdueTime() * unit);
            }
            // The id is set before it is written into the formKey, so DefaultWorkflowTaskListener
            // can later read workflowStepId from the task's formKey to recognise a configured
            // step.
            workflowStep.setId(IdGenerator.generateLongIncrId());
            jsonObject.put("workflowStepId", workflowStep.getId());
            // Example formKey:
            // {"deptAuditEnabled":1,"workflowStepOverdueTime":2880,"workflowStepId":...}; a step
            // with neither setting holds only workflowStepId.
            workflowStep.setFormKey(JSONObject.toJSONString(jsonObject));
            // Null when the step has no branch conditions.
            workflowStep.setBranchExpression(this.workflowStepConditionService.generateBranchExpression(workflowStep.getBranchLogicOperator(), workflowStep.getBranchConditions()));
        }
        // Saved once the loop has assigned id, formKey and branchExpression, so the stored steps
        // hold them.
        this.workflowStepConfigService.createBatch(stepList);
    }

    @Override
    @Transactional
    public void removeByWorkflowId(String workflowId) {
        this.workflowStepConfigService.removeByWorkflowId(workflowId);
    }

    @Override
    public List<WorkflowStep> getDetailByWorkflowId(String workflowId) {
        return this.workflowStepConfigService.getDetailByWorkflowId(workflowId);
    }

    @Override
    public List<WorkflowStep> selectList(Wrapper<WorkflowStep> wrapper) {
        return this.workflowStepConfigService.findList(wrapper);
    }

}
