/*
 * Builds and stores the branch conditions of workflow steps. Create, remove and find calls pass
 * straight to the remote config service. generateBranchExpression turns a condition list into one
 * string of the form ${ ... }, joining each "name operator value" clause with && or ||. Variable
 * names must be dot-separated Java identifiers. Values that are numeric once their dots are
 * dropped stay bare, and all other values are escaped and quoted.
 */
package com.yh.saas.toolkit.workflow.service.impl;

import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.winsea.svc.base.workflow.configservice.IWorkflowStepConditionConfigService;
import com.winsea.svc.base.workflow.entity.WorkflowStep;
import com.winsea.svc.base.workflow.entity.WorkflowStepCondition;
import com.yh.saas.toolkit.workflow.service.IWorkflowStepConditionService;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程节点分支判断条件业务类
 */
@Service
public class WorkflowStepConditionServiceImpl implements IWorkflowStepConditionService {
    /**
     * Remote config service that does all persistence for the create, remove and find calls below.
     */
    @SofaReference
    private IWorkflowStepConditionConfigService workflowStepConditionConfigService;

    /**
     * 批量创建流程节点分支判断条件
     *
     * @param branchLogicOperator 分支逻辑运算符
     * @param stepConditionList   流程节点分支条件对象列表
     * @return 分支表达式
     */
    @Override
    @Transactional
    public String createBatch(WorkflowStep.BranchLogicOperator branchLogicOperator, final List<WorkflowStepCondition> stepConditionList) {
        // The expression returned here comes from the remote service, not from
        // generateBranchExpression in this class.
        return this.workflowStepConditionConfigService.createBatch(branchLogicOperator, stepConditionList);
    }

    /**
     * 根据流程节点Id删除分支判断条件
     *
     * @param stepId 流程节点Id
     */
    @Override
    public void removeByStepId(String stepId) {
        this.workflowStepConditionConfigService.removeByStepId(stepId);
    }

    /**
     * 根据节点ID查询流程节点分支判断条件
     *
     * @param nodeIdList 节点IDList
     * @return 流程节点判断条件对象列表
     */
    @Override
    public List<WorkflowStepCondition> findByStepIdList(List<String> nodeIdList) {
        return this.workflowStepConditionConfigService.findByStepIdList(nodeIdList);
    }

    /**
     * 根据分支逻辑运算符生成分支表达式
     *
     * @param branchLogicOperator 分支逻辑运算符
     * @param conditionList       流程节点分支条件对象列表
     * @return 分支表达式
     */
    @Override
    public String generateBranchExpression(WorkflowStep.BranchLogicOperator branchLogicOperator, List<WorkflowStepCondition> conditionList) {
        String branchLogicOperatorStr = null;
        // A null operator is treated like AND, so steps with no operator set need every condition
        // to hold.
        if (null == branchLogicOperator || branchLogicOperator == WorkflowStep.BranchLogicOperator.AND) {
            branchLogicOperatorStr = "&&";
        } else {
            branchLogicOperatorStr = "||";
        }

        return convertConditionsToExpression(branchLogicOperatorStr, conditionList);
    }

    private String convertConditionsToExpression(String branchLogicOperator, List<WorkflowStepCondition> conditionList) {
        // A null or empty list yields null, not "${}", so a step without conditions gets no branch
        // expression.
        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }

        // Each condition becomes one space-padded clause, and reduce joins the clauses in list
        // order with the operator between them.
        String expression = conditionList.stream().map(condition -> {
            String logicalSymbol = "";
            // Switching on a null logical symbol throws NullPointerException.
            switch (condition.getLogicalSymbol()) {
                case EQ:
                    logicalSymbol = "==";
                    break;
                case NE:
                    logicalSymbol = "!=";
                    break;
                case GT:
                    logicalSymbol = ">";
                    break;
                case GE:
                    logicalSymbol = ">=";
                    break;
                case LT:
                    logicalSymbol = "<";
                    break;
                case LE:
                    logicalSymbol = "<=";
                    break;
                default:
            }
            // Example: with AND, [amount GT 100, type EQ abc] gives " amount > 100 && type ==
            // "abc" ".
            return String.format(" %s %s %s ", convertVarNameToExprName(condition.getVarName()), logicalSymbol, convertVarValueToExprValue(condition.getVarValue()));
        }).reduce((e1, e2) -> e1 + branchLogicOperator + e2).orElse("");

        // The ${ } wrapper turns the joined clauses into a single expression string, e.g. "${
        // amount > 100 }".
        return "${" + expression + "}";
    }

    /**
     * 校验流程变量名，仅允许由点号分隔的标识符
     *
     * @param varName 流程变量名
     * @return 流程变量名
     */
    private String convertVarNameToExprName(String varName) {
        // A null or empty name is rejected before splitting.
        if (StringUtils.isEmpty(varName)) {
            throw new IllegalArgumentException("Invalid variable name: " + varName);
        }
        // The limit -1 keeps trailing empty parts, so "a." and "a..b" fail on an empty part;
        // "order.amount" passes, while "order amount" fails at the space.
        for (String part : varName.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                throw new IllegalArgumentException("Invalid variable name: " + varName);
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    throw new IllegalArgumentException("Invalid variable name: " + varName);
                }
            }
        }
        return varName;
    }

    /**
     * 将流程变量varValue转换为表达式的值，数字不作转换，其余转义后加上引号
     *
     * @param varValue 流程变量值
     * @return 转换后的字符串
     */
    private String convertVarValueToExprValue(String varValue) {
        String convertedVarValue = null;
        // Dots are removed before the numeric test: "12.5" becomes "125" and stays bare, and so
        // does "1.2.3", while "-5" is quoted. A null value throws NullPointerException here.
        if (StringUtils.isNumeric(varValue.replace(".", ""))) {
            convertedVarValue = varValue;
        } else {
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again; a"b becomes "a\"b".
            convertedVarValue = "\"" + varValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        return convertedVarValue;
    }
}
