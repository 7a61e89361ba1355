/*
 * Works out who may act on an Activiti task when it is created, returning staff ids and role
 * (group) ids mixed in one list. getAcceptIds chooses the source. When the task's form key JSON
 * has deptAuditEnabled set to "1", the candidates are narrowed to the process's department;
 * otherwise every candidate, or else the assignee, is taken. The result then passes a post
 * (vessel) filter run by the BeanWorkFlowProvider bean chosen from the workflow's business code.
 * Both filters remove rejected identity links from the task itself, and an empty final list stores
 * an error code in ThreadLocalUtils and throws WorkflowException.
 */
package com.yh.saas.toolkit.workflow.workflow.util;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.google.common.collect.Lists;
import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.entity.CommonStaff;
import com.winsea.svc.base.base.entity.CommonStaffVessel;
import com.winsea.svc.base.base.service.ICommonRoleService;
import com.winsea.svc.base.base.service.ICommonStaffService;
import com.winsea.svc.base.base.service.ICommonStaffVesselService;
import com.winsea.svc.base.base.util.provider.BeanWorkFlowProvider;
import com.yh.saas.common.support.util.ContextWrapper;
import com.yh.saas.common.support.util.StringUtils;
import com.yh.saas.common.support.util.ThreadLocalUtils;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiCountersignUtils;
import com.yh.saas.toolkit.workflow.exception.WorkflowErrorCodeEnums;
import com.yh.saas.toolkit.workflow.exception.WorkflowException;
import com.yh.saas.toolkit.workflow.service.IWorkflowService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.impl.persistence.entity.TaskEntityImpl;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 获取通过的员工集合
 */
@Component
public class WorkflowStaffUtils {

    /**
     * staffService gives a staff member's department, roleService gives a role and its department,
     * and staffVesselService lists the staff assigned to a post.
     */
    @SofaReference
    private ICommonStaffService staffService;

    @SofaReference
    private ICommonRoleService roleService;

    @SofaReference
    private ICommonStaffVesselService staffVesselService;

    @Autowired
    private IWorkflowService workflowService;

    /**
     * Process variable holding the starter's staff id, which getDeptId uses when no provider
     * supplies a department.
     */
    public static final String START_USER_ID = "startUserId";

    /**
     * Never returns an empty list; an empty result at either check throws instead.
     */
    public List<String> getAcceptIds(DelegateTask delegateTask) {

        List<String> staffIds;

        // 获取是否员工部门筛选
        if (!StringUtils.isEmpty(delegateTask.getFormKey()) && !StringUtils.isEmpty(JSONObject.parseObject(delegateTask
                .getFormKey()).getString("deptAuditEnabled")) && "1".equals(JSONObject.parseObject(delegateTask.getFormKey()).getString("deptAuditEnabled"))) {

            // 如果是本部门审核,则只要本部门人员
            String deptId = getDeptId(delegateTask);

            // For example, with candidate users A in D1 and B in D2 and deptId D1, only A is
            // returned and B is also deleted from the task's candidates.
            staffIds = getFiltrationSectorStaff(delegateTask, deptId);

            // 如果部门人员id为空,说明没有配置的审核员工在当前部门
            if (CollectionUtils.isEmpty(staffIds)) {
                // Clears the thread-local slot, then stores the error code value next to the
                // thrown exception.
                ThreadLocalUtils.remove();
                ThreadLocalUtils.set(WorkflowErrorCodeEnums.WORKFLOW_DEPT_CANDIDATE_NULL.getValue());
                throw new WorkflowException(WorkflowErrorCodeEnums.WORKFLOW_DEPT_CANDIDATE_NULL);
            }

        } else {
            // 获取所有人员（角色或员工）
            staffIds = getAllStaffIds(delegateTask);
        }

        // 岗位过滤
        staffIds = getFilterVesselIdStaff(delegateTask, staffIds);

        // 如果过滤后人员id为空,则抛出异常
        if (CollectionUtils.isEmpty(staffIds)) {
            // Also reached when the department step passed but the post filter removed everyone,
            // or when a task has neither candidates nor assignee.
            ThreadLocalUtils.remove();
            ThreadLocalUtils.set(WorkflowErrorCodeEnums.WORKFLOW_DEPT_CANDIDATE_NULL.getValue());
            throw new WorkflowException(WorkflowErrorCodeEnums.WORKFLOW_DEPT_CANDIDATE_NULL);
        }

        return staffIds;
    }

    /**
     * 根据部门id,得到过滤后的人员集合
     *
     * @param delegateTask 节点
     * @param deptId       部门id
     * @return 过滤后的人员id集合
     */
    public List<String> getFiltrationSectorStaff(DelegateTask delegateTask, String deptId) {

        // Filled inside the removeIf predicate below, so kept ids follow the candidate order.
        List<String> staffIds = new ArrayList<>();

        // 获取当前节点的审批人 审批角色
        if (CollectionUtils.isEmpty(delegateTask.getCandidates())) {

            // Without candidates the assignee is kept as is, with no department check.
            if (!StringUtils.isEmpty(delegateTask.getAssignee())) {
                staffIds.add(delegateTask.getAssignee());
            }
        } else {
            // 删除不是今部门人员和角色,默认至删除条件为真
            delegateTask.getCandidates().removeIf(identityLink -> {

                // A user link is kept only when its staff record exists and has the same deptId;
                // deptId is dereferenced here, so it must be non-null whenever there are
                // candidates.
                if (!StringUtils.isEmpty(identityLink.getUserId())) {
                    // 判断员工id是否属于今部门
                    CommonStaff staff = staffService.selectById(identityLink.getUserId());
                    if (null != staff && deptId.equals(staff.getDeptId())) {
                        staffIds.add(identityLink.getUserId());
                        return false;
                    } else {
                        // 删除候选人
                        delegateTask.deleteCandidateUser(identityLink.getUserId());
                        // 返回删除条件为真
                        return true;
                    }
                } else if (!StringUtils.isEmpty(identityLink.getGroupId())) {
                    // 判断角色部门id是否为今部门
                    CommonRole role = roleService.selectById(identityLink.getGroupId());

                    // A role is matched by the role's own deptId, and the role id, not its
                    // members, goes into the result.
                    if (null != role && deptId.equals(role.getDeptId())) {
                        staffIds.add(identityLink.getGroupId());
                        return false;
                    } else {
                        // 删除候选角色
                        delegateTask.deleteCandidateGroup(identityLink.getGroupId());
                        // 返回删除条件为真
                        return true;
                    }
                }

                // A link with neither a user id nor a group id is dropped from the collection
                // without a delete call on the task.
                return true;
            });
        }

        return staffIds;
    }

    /**
     * 获取所有审批人
     *
     * @param delegateTask 节点
     * @return 所有审批人（角色或员工）
     */
    public List<String> getAllStaffIds(DelegateTask delegateTask) {

        // Unlike the department and post filters, this reads the candidates without changing the
        // task.
        List<String> staffIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(delegateTask.getCandidates())) {
            if (!StringUtils.isEmpty(delegateTask.getAssignee())) {
                staffIds.add(delegateTask.getAssignee());
            }
        } else {
            delegateTask.getCandidates().forEach(identityLink -> {
                // The group id is checked first, so a link carrying both ids contributes only its
                // group id.
                if (!StringUtils.isEmpty(identityLink.getGroupId())) {
                    staffIds.add(identityLink.getGroupId());
                } else if (!StringUtils.isEmpty(identityLink.getUserId())) {
                    staffIds.add(identityLink.getUserId());
                }
            });
        }
        return staffIds;
    }

    /**
     * 获取当前流程的所属部门
     *
     * @param delegateTask 流程
     * @return 所属部门id
     */
    public String getDeptId(DelegateTask delegateTask) {

        // 自定义处理是否获取制定对象的所属部门
        // 可从流程实例中拿到所属的工作流id，在对照工作流表，取出其代码，映射到类
        String businessCode = getBusinessCode(delegateTask);
        // All provider beans in the Spring context, keyed by bean name.
        Map<String, BeanWorkFlowProvider> beanMap = ContextWrapper.getApplicationContext().getBeansOfType(BeanWorkFlowProvider.class);
        String deptId = null;

        // The bean name is derived from the business code: lower-cased, hyphens turned into
        // underscores, then passed to underlineToCamel; for example "SHIP-REPAIR" becomes
        // "ship_repair" before that call.
        BeanWorkFlowProvider service = beanMap.get(StringUtils.underlineToCamel(businessCode.toLowerCase().replace("-", "_")));
        // 通过业务提供者获取所属部门
        if (null != service) {
            // The process instance's business key lets the provider find the business record's
            // department.
            deptId = service.getDeptId(getBusinessKey(delegateTask));
        }

        // Fallback when there is no provider or it returns an empty id: the department of the
        // staff member stored in the startUserId variable.
        if (StringUtils.isEmpty(deptId)) {
            String startUserId = (String) delegateTask.getVariable(START_USER_ID);
            // 通过startUserId得到所属部门id
            deptId = staffService.selectById(startUserId).getDeptId();
        }
        return deptId;
    }

    /**
     * 获取指定任务岗位过滤的人员
     *
     * @param delegateTask   当前任务
     * @param workflowStaffIds 已配置的人员集合信息
     * @return 过滤后的人员（角色或员工）id集合
     */
    public List<String> getFilterVesselIdStaff(DelegateTask delegateTask, List<String> workflowStaffIds) {

        // 判断是否开启会签
        if (ActivitiCountersignUtils.isCountersignTask(delegateTask.getProcessDefinitionId(), delegateTask.getTaskDefinitionKey())) {
            // 是否是或签
            if (ActivitiCountersignUtils.isOrsignTask(delegateTask.getProcessDefinitionId(), delegateTask.getTaskDefinitionKey())) {

                // The or-sign branch casts to TaskEntityImpl to read the original assignee,
                // restores it as assignee and returns only that id; both countersign branches
                // ignore workflowStaffIds.
                TaskEntityImpl taskEntity = (TaskEntityImpl) delegateTask;
                // 设置当前的任务执行人为原始执行人
                delegateTask.setAssignee(taskEntity.getOriginalAssignee());
                return Lists.newArrayList(taskEntity.getOriginalAssignee());

            } else {
                // Other countersign tasks keep just the current assignee.
                return Lists.newArrayList(delegateTask.getAssignee());
            }
        } else {
            // Same provider lookup as in getDeptId, but here it asks the provider for a post id.
            String businessCode = getBusinessCode(delegateTask);
            Map<String, BeanWorkFlowProvider> beanMap = ContextWrapper.getApplicationContext().getBeansOfType(BeanWorkFlowProvider.class);
            // Each missing piece, whether beans, provider, post id or post staff, skips the filter
            // and returns the input list unchanged.
            if (null == beanMap) {
                return workflowStaffIds;
            }
            BeanWorkFlowProvider service = beanMap.get(StringUtils.underlineToCamel(businessCode.toLowerCase().replace("-", "_")));
            if (null == service) {
                return workflowStaffIds;
            }

            // An empty post id means the business record has no post to filter by.
            String vesselId = service.getVesselId(getBusinessKey(delegateTask));
            if (StringUtils.isEmpty(vesselId)) {
                return workflowStaffIds;
            }

            // 判断岗位是否存在，存在则进行过滤，不存在，跳过
            List<CommonStaffVessel> staffVessels = staffVesselService.findVesselStaff(vesselId);
            // Staff ids assigned to the post, compared against candidate user ids below.
            List<String> vesselStaffIds = staffVessels.stream().map(CommonStaffVessel::getStaffId).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(vesselStaffIds)) {
                return workflowStaffIds;
            }

            List<String> staffIds = new ArrayList<>();
            if (CollectionUtils.isEmpty(delegateTask.getCandidates())) {
                // With post staff present but no candidates, the assignee is kept when the post
                // holds it, like a candidate user below. Otherwise getAcceptIds then throws.
                if (vesselStaffIds.contains(delegateTask.getAssignee())) {
                    staffIds.add(delegateTask.getAssignee());
                }
                // Returns here, so the input list is not used in this case either.
                return staffIds;
            } else {
                // 删除不在岗位人员和角色,默认至删除条件为真
                delegateTask.getCandidates().removeIf(identityLink -> {
                    // A user candidate survives only when it appears among the post's staff; the
                    // others are also deleted from the task.
                    if (!StringUtils.isEmpty(identityLink.getUserId())) {
                        if (!StringUtils.isEmpty(identityLink.getUserId()) && vesselStaffIds.contains(identityLink.getUserId())) {
                            staffIds.add(identityLink.getUserId());
                            return false;
                        } else {
                            // 删除候选人
                            delegateTask.deleteCandidateUser(identityLink.getUserId());
                            // 返回删除条件为真
                            return true;
                        }
                    } else if (!StringUtils.isEmpty(identityLink.getGroupId())) {
                        // 判断角色是否存在
                        CommonRole role = roleService.selectById(identityLink.getGroupId());

                        // A group whose role record no longer exists is deleted from the task.
                        if (null == role) {
                            delegateTask.deleteCandidateGroup(identityLink.getGroupId());
                            return true;
                        }

                        List<CommonStaffVessel> roleVessel = staffVessels.stream().filter(staffVessel ->
                                role.getRoleId().equals(staffVessel.getRoleId())
                        ).collect(Collectors.toList());

                        if (CollectionUtils.isEmpty(roleVessel)) {

                        }

                        staffIds.add(role.getRoleId());
                        return false;
                    }
                    // As in the department filter, a link with neither id is dropped.
                    return true;
                });
            }
            // Rebuilt from the task's remaining candidates rather than from workflowStaffIds,
            // which matches because earlier filtering already trimmed those candidates.
            return staffIds;
        }
    }

    /**
     * 获取业务代码
     *
     * @param delegateTask 流程
     * @return 业务代码
     */
    private String getBusinessCode(DelegateTask delegateTask) {
        // The workflow id is the process definition key, the text before the first ':'; for
        // example "leave:3:2504" gives "leave".
        String workflowId = delegateTask.getProcessDefinitionId().substring(0, delegateTask.getProcessDefinitionId().indexOf(':'));
        // The workflow record's business code selects the provider bean in getDeptId and
        // getFilterVesselIdStaff.
        return workflowService.selectById(workflowId).getBusinessCode();
    }

    /**
     * 获取业务主键id
     *
     * @param delegateTask 流程
     * @return 业务主键id
     */
    private String getBusinessKey(DelegateTask delegateTask) {
        // 得到业务流程的主表id
        return delegateTask.getExecution().getProcessInstanceBusinessKey();
    }
}
