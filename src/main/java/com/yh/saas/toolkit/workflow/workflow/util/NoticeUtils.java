/*
 * Builds and clears workflow notices (to-do tasks and news items) as Activiti tasks are started,
 * assigned, returned and completed. Shared state is a per-business JSON entry in Redis, keyed
 * "notice:" plus the business key, holding the starter's staff id and the business code.
 * redisInsertNotificationFilterInfo writes that entry; the send, remove and start-user lookups
 * read it; return sending and removeNoticeRedisContent delete it. For each business code, a
 * BeanWorkFlowProvider bean found by a name derived from that code may supply message text, vessel
 * id and return recipients. Where no provider exists or it gives no text, the message is built
 * from a template filled with a role name, a staff name and a receipt name.
 */
package com.yh.saas.toolkit.workflow.workflow.util;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.google.common.collect.Lists;
import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.entity.CommonStaff;
import com.winsea.svc.base.base.entity.CommonStaffRole;
import com.winsea.svc.base.base.service.ICommonRoleService;
import com.winsea.svc.base.base.service.ICommonStaffRoleService;
import com.winsea.svc.base.base.service.ICommonStaffService;
import com.winsea.svc.base.base.service.ICommonStaffVesselService;
import com.winsea.svc.base.base.util.provider.BeanWorkFlowProvider;
import com.winsea.svc.base.security.util.AuthSecurityUtils;
import com.winsea.svc.notice.entity.NoticeBusinessConstantInfo;
import com.winsea.svc.notice.entity.NoticeNewsInfo;
import com.winsea.svc.notice.entity.NoticeTaskInfo;
import com.winsea.svc.notice.entity.base.BaseNotice;
import com.winsea.svc.notice.service.INoticeBusinessConstantService;
import com.winsea.svc.notice.service.INoticeNewsService;
import com.winsea.svc.notice.service.INoticeService;
import com.winsea.svc.notice.service.INoticeTaskService;
import com.winsea.svc.notice.utils.constants.NoticeCopywritingConstants;
import com.yh.saas.common.support.util.ContextWrapper;
import com.yh.saas.common.support.util.StringUtils;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiCountersignUtils;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiHistoryUtils;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiProcessUtils;
import com.yh.saas.toolkit.workflow.activiti.util.ActivitiTaskUtils;
import com.yh.saas.toolkit.workflow.service.IWorkflowHistoryService;
import com.yh.saas.toolkit.workflow.service.IWorkflowService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class NoticeUtils {

    /**
     * JSON field in the Redis entry holding the process starter's staff id; read by sendingNotice,
     * sendReturnTask and getStartUserId.
     */
    private static final String REDIS_START_STAFF_ID_FIELD_NAME = "startStaffId";

    /**
     * JSON field holding the business code; removeNoticeRedisContent uses it to choose which task
     * notices to remove.
     */
    private static final String REDIS_BUSINESS_CODE_FIELD_NAME = "businessCode";

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private IWorkflowService workflowService;

    @SofaReference
    private INoticeTaskService noticeTaskService;

    @SofaReference
    private INoticeBusinessConstantService businessConstantService;

    @SofaReference
    private ICommonStaffService staffService;

    @SofaReference
    private ICommonRoleService roleService;

    @SofaReference
    private ICommonStaffVesselService staffVesselService;

    @SofaReference
    private INoticeService noticeService;

    @SofaReference
    private INoticeNewsService noticeNewsService;

    @SofaReference
    private ICommonStaffRoleService staffRoleService;

    @Autowired
    private IWorkflowHistoryService workflowHistoryService;

    /**
     * MessageFormat pattern whose single argument {0} is the audit opinion; the result is appended
     * after the content of a return notice.
     */
    public static final String RETURN_REASON_TEMPLATE = "退回原因: {0}";

    /**
     * 发消息
     *
     * @param staffIds
     * @param noticeTaskInfo
     */
    public void sendingNotice(List<String> staffIds, NoticeTaskInfo noticeTaskInfo) {
        // Nothing is created for an empty or null recipient list, so the Redis entry also survives
        // a return notice in that case.
        if (CollectionUtils.isEmpty(staffIds)) {
            return;
        }
        String vesselId = null;

        // A null provider means no vessel scope is used and the template path below builds the
        // text.
        BeanWorkFlowProvider beanWorkFlowProvider = getBeanWorkFlowProvider(noticeTaskInfo.getBusinessCode());
        if (null != beanWorkFlowProvider) {
            String noticeMessage = null;
            // Return notices ask the provider for return text and all other statuses ask for task
            // text; an empty answer keeps whatever content the caller already set.
            if (NoticeTaskInfo.NoticeTaskStatus.RETURN.equals(noticeTaskInfo.getNoticeTaskStatus())) {
                noticeMessage = beanWorkFlowProvider.getNotificeReturn(noticeTaskInfo.getBusinessId());
            } else {
                noticeMessage = beanWorkFlowProvider.getNotificeTask(noticeTaskInfo.getBusinessId());
            }
            if (!StringUtils.isEmpty(noticeMessage)) {
                noticeTaskInfo.setMessageContent(noticeMessage);
            }
            vesselId = beanWorkFlowProvider.getVesselId(noticeTaskInfo.getBusinessId());
        }
        // The business type is the business code up to its first hyphen, as computed by
        // getFeatureBusinessType.
        noticeTaskInfo.setBusinessType(getFeatureBusinessType(noticeTaskInfo.getBusinessCode()));

        // Fallback text is built only when neither the caller nor the provider supplied content.
        if (StringUtils.isEmpty(noticeTaskInfo.getMessageContent())) {
            String text = null;
            // The template is chosen by notice status and is filled below with the role name as
            // {0}, the staff name as {1} and the receipt name as {2}.
            String copywritingTemplate = NoticeCopywritingConstants.getCopywriting(noticeTaskInfo.getNoticeTaskStatus());
            String staffId;
            // For a return, the person named in the text is the current user; for any other status
            // it is the starter read from the Redis entry.
            if (NoticeTaskInfo.NoticeTaskStatus.RETURN.equals(noticeTaskInfo.getNoticeTaskStatus())) {
                staffId = AuthSecurityUtils.getCurrentUserId();
            } else {
                String jsonString = getRedisData(noticeTaskInfo.getBusinessId());
                JSONObject jsonObject = JSONObject.parseObject(jsonString);
                staffId = jsonObject.getString(REDIS_START_STAFF_ID_FIELD_NAME);
            }
            CommonStaff staff = staffService.getInfo(staffId);
            List<String> roleIds = new ArrayList<>();
            //没有船舶时取申请人的主岗
            if (StringUtils.isEmpty(vesselId)) {
                // Without a vessel, only the staff member's major role is used, so the list holds
                // exactly one element.
                roleIds.add(staff.getMajorRoleId());
            } else if (StringUtils.isEmpty(vesselId)) {
                //陆上其他
                List<CommonStaffRole> staffRoles = staffRoleService.getRelationshipsByStaffId(staffId);
                if (!CollectionUtils.isEmpty(staffRoles)) {
                    roleIds = staffRoles.stream().map(CommonStaffRole::getRoleId).collect(Collectors.toList());
                }
            } else {
                // With a vessel, the roles come from the staff-vessel relation for that vessel id.
                roleIds = staffVesselService.getRoleIdsWithStaffAndVessel(staffId, vesselId);
            }
            // Only the first role id names the role. With no role ids, the text stays null and the
            // content is set to null; a return notice then holds the reason alone.
            if (!CollectionUtils.isEmpty(roleIds)) {
                CommonRole role = roleService.selectById(roleIds.get(0));
                NoticeBusinessConstantInfo businessCodeInfo = businessConstantService.findBusinessCodeInfo(noticeTaskInfo.getBusinessCode());
                text = MessageFormat.format(copywritingTemplate, role.getRoleName(), staff.getStaffName(), businessCodeInfo.getReceiptName());
            }
            noticeTaskInfo.setMessageContent(text);
        }
        //获取退回原因并拼接到消息内容

        if (NoticeTaskInfo.NoticeTaskStatus.RETURN.equals(noticeTaskInfo.getNoticeTaskStatus())) {
            // MessageFormat renders a null opinion as the text "null". Only the prefixed Redis key
            // is deleted afterwards; an entry stored under the bare business key, which
            // getRedisData also reads, remains.
            String returnReason = MessageFormat.format(RETURN_REASON_TEMPLATE, noticeTaskInfo.getReturnAuditMind());
            // Objects.toString keeps a null content from appearing as the text "null" in front of
            // the reason.
            noticeTaskInfo.setMessageContent(Objects.toString(noticeTaskInfo.getMessageContent(), "") + returnReason);
            // 发送退回消息后删除redis里的数据
            redisTemplate.delete("notice:" + noticeTaskInfo.getBusinessId());
        }
        // The accept type defaults to STAFF only when the caller left it unset.
        if (null == noticeTaskInfo.getAcceptType()) {
            noticeTaskInfo.setAcceptType(BaseNotice.AcceptStatus.STAFF);
        }
        // vesselId is null here when there is no provider or the provider returned none.
        noticeTaskService.createNoticeTask(staffIds, vesselId, noticeTaskInfo);
    }

    /**
     * 审批结束时直接删除消息内容
     *
     * @param businessKey
     */
    public void removeNoticeRedisContent(String businessKey) {
        // getRedisData checks the "notice:" key and then the bare business key; when both are
        // empty, no notices are removed.
        if (StringUtils.isEmpty(getRedisData(businessKey))) {
            return;
        }
        // The business code stored by redisInsertNotificationFilterInfo selects which TASK notices
        // of this business key are removed, with no vessel scope.
        JSONObject notification = JSONObject.parseObject(getRedisData(businessKey));
        String businessCode = notification.getString(REDIS_BUSINESS_CODE_FIELD_NAME);
        noticeService.removeNotice(BaseNotice.NoticeStatus.TASK, businessCode, businessKey, null);
        // 删除该实例的redis数据
        redisTemplate.delete("notice:" + businessKey);
    }

    /**
     * 被退回任务
     *
     * @param workflowId
     * @param businessKey
     */
    public void sendReturnTask(String workflowId, String businessKey) {
        // Every notice of this business key, of any status and any business code, is cleared
        // before the return notice is built.
        noticeService.removeNotice(BaseNotice.NoticeStatus.ALL, null, businessKey, null);
        List<String> staffIds = new ArrayList<>();
        Map<String, BeanWorkFlowProvider> map = ContextWrapper.getApplicationContext().getBeansOfType(BeanWorkFlowProvider.class);
        // workflowId must name an existing workflow record; its business code drives the provider
        // lookup and the notice itself.
        String businessCode = workflowService.selectById(workflowId).getBusinessCode();
        String returnMessage = null;
        String staffId = null;
        // The starter comes from the Redis entry when present, otherwise from the running process
        // instance.
        String jsonString = getRedisData(businessKey);
        if (StringUtils.isEmpty(jsonString)) {
            ProcessInstance processInstance = ActivitiProcessUtils.findInstanceByWorkflowIdAndBusinessKey(workflowId, businessKey);
            staffId = processInstance.getStartUserId();
        } else {
            JSONObject jsonObject = JSONObject.parseObject(jsonString);
            staffId = jsonObject.getString(REDIS_START_STAFF_ID_FIELD_NAME);
        }
        if (!StringUtils.isEmpty(staffId)) {
            staffIds.add(staffId);
        }
        // This uses the same bean-name derivation as getBeanWorkFlowProvider, applied to the bean
        // map fetched above.
        BeanWorkFlowProvider beanWorkFlowProvider = map.get(StringUtils.underlineToCamel(businessCode.toLowerCase().replace("-", "_")));
        if (null != beanWorkFlowProvider) {
            // When a provider exists, its return recipients replace the list outright and drop the
            // starter added above; an empty or null answer falls through to the history lookup.
            staffIds = beanWorkFlowProvider.getReturnStaffIds(businessKey);
            // 获取消息内容
            returnMessage = beanWorkFlowProvider.getNotificeReturn(businessKey);
        }

        // As the last fallback, the start user of the historic process instance becomes the only
        // recipient.
        if (CollectionUtils.isEmpty(staffIds)) {
            HistoricProcessInstance historicProcessInstance = ActivitiHistoryUtils.findHistoricProcessInstance(workflowId, businessKey);
            staffIds = Lists.newArrayList(historicProcessInstance.getStartUserId());
        }

        NoticeTaskInfo noticeTaskInfo = new NoticeTaskInfo();
        noticeTaskInfo.setBusinessCode(businessCode);
        noticeTaskInfo.setBusinessId(businessKey);
        noticeTaskInfo.setMessageContent(returnMessage);
        noticeTaskInfo.setNoticeTaskStatus(NoticeTaskInfo.NoticeTaskStatus.RETURN);
        // The company id comes from the first staff record returned; with no records it stays
        // unset.
        List<CommonStaff> staffs = staffService.selectBatchIds(staffIds);
        if (!CollectionUtils.isEmpty(staffs)) {
            noticeTaskInfo.setCompId(staffs.get(0).getCompId());
        }
        // 获取退回原因
        Task task = ActivitiTaskUtils.getCreatedLastTask(workflowId, businessKey);
        // The return reason is the local variable "auditMind" of the last created task. After a
        // jump back to the first task the rejected task is gone, and the reason is read from the
        // latest rejected task in the history.
        Object returnAuditMind = ActivitiTaskUtils.getTaskVariableLocal(task.getId(), "auditMind");
        // A task counts as rejected only when its local "flag" equals Boolean.FALSE; a missing or
        // TRUE flag is ignored, and ties are settled by the latest claim time.
        if (null == returnAuditMind) {
            returnAuditMind = ActivitiHistoryUtils.getHistories(workflowId, businessKey).stream()
                    .filter(historicTask -> Boolean.FALSE.equals(historicTask.getTaskLocalVariables().get("flag")))
                    .max(Comparator.comparing(HistoricTaskInstance::getClaimTime)).get().getTaskLocalVariables().get("auditMind");
        }
        // sendingNotice then sees RETURN status, so it names the current user in the text, appends
        // this reason and deletes the Redis entry.
        noticeTaskInfo.setReturnAuditMind(returnAuditMind.toString());
        sendingNotice(staffIds, noticeTaskInfo);
    }

    /**
     * 仅给接收人接收消息
     *
     * @param delegateTask
     */
    public void receiptNotice(DelegateTask delegateTask) {
        // 判断是否是会签任务
        if (ActivitiCountersignUtils.isCountersignTask(delegateTask.getProcessDefinitionId(), delegateTask.getTaskDefinitionKey())) {
            // Countersign tasks are skipped, so no per-assignee notice is created for them.
            return;
        }
        String staffId = delegateTask.getAssignee();
        // Only notice tasks still to be processed for this business are considered; when there are
        // none, nothing changes.
        List<NoticeTaskInfo> noticeTaskInfos = noticeTaskService.findNoticeTaskByBusiness(getBusinessCode(delegateTask), getBusinessKey(delegateTask), NoticeTaskInfo.NoticeTaskStatus.TO_BE_PROCESSED);
        if (CollectionUtils.isEmpty(noticeTaskInfos)) {
            return;
        }
        String vesselId = null;
        // The first pending notice task serves as the template for the new one; its fields are
        // kept and only the accept type is forced to STAFF.
        NoticeTaskInfo noticeTaskInfo = noticeTaskInfos.get(0);
        BeanWorkFlowProvider beanWorkFlowProvider = getBeanWorkFlowProvider(getBusinessCode(delegateTask));
        if (null != beanWorkFlowProvider) {
            vesselId = beanWorkFlowProvider.getVesselId(getBusinessKey(delegateTask));
        }
        // Existing TASK notices for the business are removed within the vessel scope before the
        // notice is recreated for the assignee alone.
        noticeService.removeNotice(BaseNotice.NoticeStatus.TASK, getBusinessCode(delegateTask), getBusinessKey(delegateTask), vesselId);
        noticeTaskInfo.setAcceptType(BaseNotice.AcceptStatus.STAFF);
        noticeTaskService.createNoticeTask(Lists.newArrayList(staffId), vesselId, noticeTaskInfo);
    }

    /**
     * 监听器完成的方法
     *
     * @param staffId
     * @param businessCode
     * @param businessKey
     * @param businessType
     * @param taskCompleted    是否任务完成
     */
    public void handleNoticeTaskInfo(String staffId, String businessCode, String businessKey, String businessType, boolean taskCompleted) {
        String vesselId = null;

        // 获取船舶ID
        BeanWorkFlowProvider beanWorkFlowProvider = getBeanWorkFlowProvider(businessCode);
        if (null != beanWorkFlowProvider) {
            vesselId = beanWorkFlowProvider.getVesselId(businessKey);
        }
        // 处理待办消息
        noticeTaskService.handleNoticeTaskInfo(staffId, businessCode, businessKey, vesselId);
        // Only a completed task produces a news item; otherwise only the to-do notice is handled.
        if (taskCompleted) {
            NoticeNewsInfo noticeNewsInfo = new NoticeNewsInfo();
            noticeNewsInfo.setAcceptId(staffId);
            noticeNewsInfo.setAcceptType(BaseNotice.AcceptStatus.STAFF);
            noticeNewsInfo.setBusinessId(businessKey);
            noticeNewsInfo.setBusinessCode(businessCode);
            noticeNewsInfo.setBusinessType(getFeatureBusinessType(businessCode));
            if (null != beanWorkFlowProvider) {
                String noticeMessage = beanWorkFlowProvider.getNotificeMessage(businessKey);
                if (!StringUtils.isEmpty(noticeMessage)) {
                    noticeNewsInfo.setMessageContent(noticeMessage);
                }
            }

            // compId is looked up only on the template path; when the provider supplied text, it
            // stays null and is set as null.
            String compId = null;
            if (StringUtils.isEmpty(noticeNewsInfo.getMessageContent())) {
                // Placeholders are {0} for the role name, {1} for the approver's staff name and
                // {2} for the receipt name; staffId here is the approver.
                String copywritingTemplate = "您提交的{2}，{0}{1}已经审核通过。";
                CommonStaff staff = staffService.getInfo(staffId);
                compId = staff.getCompId();
                // Roles are looked up in order: the approver's roles for this vessel, then all of
                // the staff member's roles, then a fixed unknown-role label.
                List<String> roleIds = staffVesselService.getRoleIdsWithStaffAndVessel(staffId, vesselId);
                if (CollectionUtils.isEmpty(roleIds)) {
                    List<CommonStaffRole> staffRoles = staffRoleService.findStaffRoles(Lists.newArrayList(staff.getStaffId()));
                    roleIds = staffRoles.stream().map(CommonStaffRole::getRoleId).collect(Collectors.toList());
                }
                String roleName;
                if (CollectionUtils.isEmpty(roleIds)) {
                    roleName = "未知角色";
                } else {
                    // Only the first role id is used for the name.
                    CommonRole role = roleService.selectById(roleIds.get(0));
                    roleName = role.getRoleName();
                }
                NoticeBusinessConstantInfo businessCodeInfo = businessConstantService.findBusinessCodeInfo(businessCode);
                String messageContent = MessageFormat.format(copywritingTemplate, roleName, staff.getStaffName(), businessCodeInfo.getReceiptName());
                noticeNewsInfo.setMessageContent(messageContent);
            }
            noticeNewsInfo.setCompId(compId);
            // The news goes to the process starter, not to the approver; getStartUserId supplies
            // the fallbacks.
            String startStaffId = getStartUserId(businessKey);
            noticeNewsService.createNoticeNews(Lists.newArrayList(startStaffId), vesselId, noticeNewsInfo);
        }
    }

    private String getStartUserId(String businessKey) {
        String startStaffId = null;
        // fastjson's parseObject returns null for null input, so a missing Redis entry selects the
        // history branch instead of failing.
        JSONObject notification = JSONObject.parseObject(getRedisData(businessKey));
        if (null != notification) {
            startStaffId = notification.getString(REDIS_START_STAFF_ID_FIELD_NAME);
        } else {
            workflowHistoryService.getInstanceHistories(businessKey);
            List<HistoricProcessInstance> historicProcessInstances = ActivitiHistoryUtils.findHistoricProcessInstances(businessKey);
            for (HistoricProcessInstance historicProcessInstance : historicProcessInstances) {
                // Only instances whose start activity id is "startEvent" count; if several match,
                // the last one in list order wins.
                if (historicProcessInstance.getStartActivityId().equals("startEvent")) {
                    startStaffId = historicProcessInstance.getStartUserId();
                }
            }
        }
        // When no starter is found, the recipient id becomes the literal "system".
        if (StringUtils.isEmpty(startStaffId)) {
            startStaffId = "system";
        }
        return startStaffId;
    }

    /**
     * 将发起人和业务编码写入redis
     *
     * @param delegateTask
     */
    public void redisInsertNotificationFilterInfo(DelegateTask delegateTask) {
        // The starter comes from the process variable "startUserId"; when it is absent, nothing is
        // written and no notices are removed.
        Object startUserId = delegateTask.getVariable("startUserId");
        String businessKey = getBusinessKey(delegateTask);
        if (null == startUserId) {
            return;
        }
        // Existing TASK notices are removed first only when no prefixed entry exists yet, so later
        // calls for the same business key keep them. Only the prefixed key is checked, not the
        // bare-key fallback used by getRedisData.
        if (StringUtils.isEmpty(redisTemplate.opsForValue().get("notice:" + businessKey))) {
            noticeService.removeNotice(BaseNotice.NoticeStatus.TASK, getBusinessCode(delegateTask), businessKey, null);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(REDIS_START_STAFF_ID_FIELD_NAME, startUserId);
        jsonObject.put(REDIS_BUSINESS_CODE_FIELD_NAME, getBusinessCode(delegateTask));
        // The entry is overwritten on every call and no expiry is set.
        redisTemplate.opsForValue().set("notice:" + getBusinessKey(delegateTask), jsonObject.toJSONString());
    }

    private String getBusinessCode(DelegateTask delegateTask) {
        // Activiti process definition ids have the form key:version:id, so the part before the
        // first colon is the definition key, used here as the workflow record id; for example,
        // "leave:3:2504" gives "leave". An id without a colon makes indexOf return -1 and
        // substring throw.
        String workflowId = delegateTask.getProcessDefinitionId().substring(0, delegateTask.getProcessDefinitionId().indexOf(':'));
        return workflowService.selectById(workflowId).getBusinessCode();
    }

    private String getFeatureBusinessType(String businessCode) {
        // For example, "ABC-DEF-01" yields "ABC"; a code without a hyphen makes indexOf return -1
        // and substring throw StringIndexOutOfBoundsException.
        return businessCode.substring(0, businessCode.indexOf('-'));
    }

    private String getBusinessKey(DelegateTask delegateTask) {
        // This is the business key of the process instance that owns the task's execution.
        return delegateTask.getExecution().getProcessInstanceBusinessKey();
    }

    private BeanWorkFlowProvider getBeanWorkFlowProvider(String businessCode) {
        // The bean map is fetched from the application context on every call. For example,
        // "SHIP-REPAIR" becomes "ship_repair" before underlineToCamel turns it into the bean name;
        // a code with no matching bean gives null.
        Map<String, BeanWorkFlowProvider> map = ContextWrapper.getApplicationContext().getBeansOfType(BeanWorkFlowProvider.class);
        return map.get(StringUtils.underlineToCamel(businessCode.toLowerCase().replace("-", "_")));
    }

    /**
     * 先按notice:前缀取redis数据，取不到再直接按业务ID取
     *
     * @param businessId
     * @return
     */
    private String getRedisData(String businessId) {
        // An empty or missing prefixed value falls back to a key equal to the bare business id,
        // and null is returned when neither key exists.
        String json = redisTemplate.opsForValue().get("notice:" + businessId);
        if (!StringUtils.isEmpty(json)) {
            return json;
        }
        return redisTemplate.opsForValue().get(businessId);
    }

}
