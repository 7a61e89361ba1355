/*
 * Listens to Activiti task events to send approval notices. When an approval task completes, a
 * referral record is kept in a thread-local. The next created task on that thread takes the
 * referred assignee from it. When a task is created and the process has a startUserId, it writes
 * notice filter data to Redis, removes an earlier return to-do and sends a to-be-processed notice.
 * Completed and processing events update the handler's notice, using the assignee cached in Redis
 * or else the current user. The end of the process clears cached notice data and the thread-local.
 */
package com.yh.saas.toolkit.workflow.workflow;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.winsea.svc.base.base.service.ICommonStaffService;
import com.winsea.svc.base.security.util.AuthSecurityUtils;
import com.winsea.svc.notice.entity.NoticeTaskInfo;
import com.winsea.svc.notice.entity.base.BaseNotice;
import com.winsea.svc.notice.service.INoticeService;
import com.winsea.svc.notice.service.INoticeTaskService;
import com.yh.saas.common.support.util.StringUtils;
import com.yh.saas.common.support.workflow.AbstractWorkflowTaskListener;
import com.yh.saas.common.support.workflow.annotation.WorkflowTaskListener;
import com.yh.saas.toolkit.workflow.service.IWorkflowService;
import com.yh.saas.toolkit.workflow.workflow.util.NoticeUtils;
import com.yh.saas.toolkit.workflow.workflow.util.WorkflowStaffUtils;

import java.util.List;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.task.IdentityLink;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 通用-审批通知监听
 */
@WorkflowTaskListener(name = DefaultWorkflowTaskListener.LISTENER_NAME, group = DefaultWorkflowTaskListener.LISTENER_GROUP)
public class DefaultWorkflowTaskListener extends AbstractWorkflowTaskListener {

    /**
     * The completed-task handler sets this value and the create handler reads it. It only links
     * the two events when both run on the same thread. The end of the process releases it.
     */
    private static final ThreadLocal<Object> referralInfoHolder = new ThreadLocal<>();

    private static final long serialVersionUID = 1L;


    /**
     * Name and group under which the class annotation registers this listener.
     */
    public static final String LISTENER_NAME = "审核通知";
    public static final String LISTENER_GROUP = "共通";
    public static final String REDIS_START_STAFF_ID_FIELD_NAME = "startStaffId";
    public static final String START_USER_ID = "startUserId";

    @Autowired
    private IWorkflowService workflowService;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @SofaReference
    private ICommonStaffService staffService;
    //审核流处理人工具类
    @Autowired
    private WorkflowStaffUtils workflowStaffUtils;
    // 审核流NoticeUtils工具类
    @Autowired
    private NoticeUtils noticeUtils;

    @SofaReference
    private INoticeService noticeService;

    @SofaReference
    private INoticeTaskService noticeTaskService;


    protected void handleCreateEvent(DelegateTask delegateTask) {

        // Placeholder tasks skip everything, so a pending referral stays held for the next real
        // task.
        if ("_PLACEHOLDER_".equals(delegateTask.getName())) {
            return;
        }

        Object referralInfo = referralInfoHolder.get();
        // 设置审核任务的处理人
        if (null != referralInfo) {
            // Read once, so a referral does not reach tasks created later on this thread. The JSON
            // round trip lets any stored object be read by key. If the completed task had no local
            // referral variable, the key is absent and the task keeps its own assignee.
            referralInfoHolder.remove();
            // Example: a record {"workflowReferralStaffId":"S9","workflowStepId":"101"} makes S9
            // the assignee of the new task.
            JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(referralInfo));
            String employeeId = jsonObject.getString("workflowReferralStaffId");
            if (!StringUtils.isEmpty(employeeId)) {
                delegateTask.setAssignee(employeeId);
            }
        }

        // Tasks with no start user still receive a referred assignee, but no notice is sent for
        // them.
        String startUserId = (String) delegateTask.getVariable(START_USER_ID);
        if (StringUtils.isEmpty(startUserId)) { // startUserId 为空直接返回
            return;
        }
        // 创建任务时向redis写入 通知过滤信息
        noticeUtils.redisInsertNotificationFilterInfo(delegateTask);
        // 流程再次发起时 移除原先的退回待办
        noticeTaskService.removeReturnTask(getBusinessCode(delegateTask), getBusinessKey(delegateTask));
        // 获取受理类型
        BaseNotice.AcceptStatus acceptType = getAcceptType(delegateTask);
        // 获取受理ID
        List<String> acceptIds = workflowStaffUtils.getAcceptIds(delegateTask);
        // 组装通知所需要的数据
        NoticeTaskInfo taskData = new NoticeTaskInfo();
        taskData.setBusinessCode(getBusinessCode(delegateTask));
        taskData.setBusinessId(getBusinessKey(delegateTask));
        // 待处理状态
        taskData.setNoticeTaskStatus(NoticeTaskInfo.NoticeTaskStatus.TO_BE_PROCESSED);
        //发起人所在公司ID，某些消息通知仅单个公司处理可见
        taskData.setCompId(staffService.selectById(startUserId).getCompId());
        // May be null when the task has neither candidates nor an assignee.
        taskData.setAcceptType(acceptType);
        // 发送任务信息
        this.noticeUtils.sendingNotice(acceptIds, taskData);
    }

    /**
     * Assignment events only forward the task to receiptNotice.
     */
    protected void handleAssignmentEvent(DelegateTask delegateTask) {
        // 签收撤回
        this.noticeUtils.receiptNotice(delegateTask);
    }

    @Override
    public void handleStatusChanged(String businessKey, String status, String statusAlias, boolean isEnd) {
        // Cached notice data is removed only when the process has ended, and so is a referral that
        // no next task took, so that it does not reach a task of a later request on this thread.
        if (isEnd) {// 更新redis缓存数据信息
            this.noticeUtils.removeNoticeRedisContent(businessKey);
            referralInfoHolder.remove();
        }

    }

    protected void handleApproveTaskCompletedEvent(DelegateTask delegateTask) {
        String formKey = delegateTask.getFormKey();
        // Only a formKey carrying workflowStepId, as WorkflowStepServiceImpl.createBatch writes
        // it, sets a referral record.
        JSONObject jsonObject = JSONObject.parseObject(formKey);
        if (null != jsonObject &&
                !StringUtils.isEmpty(jsonObject.getString("workflowStepId"))) {
            JSONObject referralResult = new JSONObject();

            String referralStaffField = "workflowReferralStaffId";
            // Only a task-local variable is copied, not a process-wide one.
            if (null != delegateTask.getVariableLocal(referralStaffField)) {
                referralResult.put(referralStaffField, delegateTask.getVariableLocal(referralStaffField));
            }
            referralResult.put("workflowStepId", jsonObject.getString("workflowStepId"));
            referralInfoHolder.set(referralResult);
        }
        // 任务处理完毕 走redis 中的 处理人 信息
        String assignee = getRedisData(getBusinessKey(delegateTask) + "_assignee_" + delegateTask.getId());
        // true marks a completed approval. For business key B1 and task id 42, the assignee is
        // read from "notice:B1_assignee_42", or else from "B1_assignee_42".
        handleTaskHandledNotification(assignee, getBusinessCode(delegateTask), getBusinessKey(delegateTask), true);
    }

    protected void handleApproveTaskProcessingEvent(DelegateTask delegateTask) {
        String assignee = getRedisData(getBusinessKey(delegateTask) + "_assignee_" + delegateTask.getId());
        handleTaskHandledNotification(assignee, getBusinessCode(delegateTask), getBusinessKey(delegateTask), false);
    }

    @Override
    public void handleRejectApplicationRepulsed(String workflowId, String businessKey, boolean isTerminateResubmit) {
        noticeUtils.sendReturnTask(workflowId, businessKey);
    }

    @Override
    public void handleRejectApplicationProcessing(String workflowId, String businessKey) {
        // No task exists here, so the business code is found by workflow id and the current user
        // is taken as the handler.
        String businessCode = workflowService.selectById(workflowId).getBusinessCode();
        handleTaskHandledNotification(null, businessCode, businessKey, false);
    }

    /* tool method */

    private String getBusinessCode(DelegateTask delegateTask) {
        // Text before the first ':' of the process definition id is the workflow id: "wf100:3:7"
        // gives "wf100"; an id without ':' throws StringIndexOutOfBoundsException.
        String id = delegateTask.getProcessDefinitionId().substring(0, delegateTask.getProcessDefinitionId().indexOf(':'));
        return workflowService.selectById(id).getBusinessCode();
    }

    private void handleTaskHandledNotification(String assignee, String businessCode, String businessId, boolean isLastApproved) {
        String staffId;
        if (StringUtils.isEmpty(assignee)) {
            // With no cached assignee, the logged-in user is treated as the one who handled the
            // task.
            staffId = AuthSecurityUtils.getCurrentUserInfo().getUserId();
        } else {
            staffId = assignee;
        }
        String businessType = getFeatureBusinessType(businessCode);
        noticeUtils.handleNoticeTaskInfo(staffId, businessCode, businessId, businessType, isLastApproved);
    }

    private BaseNotice.AcceptStatus getAcceptType(DelegateTask delegateTask) {
        BaseNotice.AcceptStatus acceptStatus = null;
        // With candidates, the last one decides: a user candidate followed by a group candidate
        // gives ROLE. With no candidates, an assignee gives STAFF, and otherwise the result is
        // null.
        if (CollectionUtils.isEmpty(delegateTask.getCandidates())) {
            if (!StringUtils.isEmpty(delegateTask.getAssignee())) {
                acceptStatus = BaseNotice.AcceptStatus.STAFF;
            }
        } else {
            for (IdentityLink identityLink : delegateTask.getCandidates()) {
                if (!StringUtils.isEmpty(identityLink.getUserId())) {
                    acceptStatus = BaseNotice.AcceptStatus.STAFF;
                } else if (!StringUtils.isEmpty(identityLink.getGroupId())) {
                    acceptStatus = BaseNotice.AcceptStatus.ROLE;
                }
            }
        }
        return acceptStatus;
    }

    private String getFeatureBusinessType(String businessCode) {
        // The business type is the part before the first '-': "PUR-ORDER" gives "PUR". A code
        // without '-' throws StringIndexOutOfBoundsException.
        return businessCode.substring(0, businessCode.indexOf('-'));
    }

    /**
     * 优先读取带 notice: 前缀的redis键，否则读取原键
     */
    private String getRedisData(String key) {
        // An empty prefixed value falls through to the plain key. A prefixed hit costs two Redis
        // reads.
        if (!StringUtils.isEmpty(redisTemplate.opsForValue().get("notice:" + key))) {
            return redisTemplate.opsForValue().get("notice:" + key);
        } else {
            return redisTemplate.opsForValue().get(key);
        }
    }
}
