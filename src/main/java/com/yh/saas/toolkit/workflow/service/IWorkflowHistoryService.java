/*
 * Contract for reading workflow history: the start user and time of an instance, approval records
 * per business key (with or without synthetic submission entries, flat or grouped by business
 * code), paged instance lists by starter or by checker, and the business keys a checker has
 * handled.
 */
package com.yh.saas.toolkit.workflow.service;

import com.baomidou.mybatisplus.plugins.Page;
import com.winsea.svc.base.workflow.entity.WorkflowHistoricTask;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IWorkflowHistoryService {

    String getInstanceStartUserId(String workflowId, String businessKey);

    Date getInstanceStartTime(String workflowId, String businessKey);

    /**
     * 根据工作流与业务键获取工作流历史处理记录
     * @param workflowId
     * @param businessKey
     * @return
     */
    @Deprecated
    List<WorkflowHistoricTask> getInstanceHistories(String workflowId, String businessKey);

    /**
     * 根据业务键获取该业务涉及的工作流历史处理记录
     * @param businessKey
     * @return
     */
    List<WorkflowHistoricTask> getInstanceHistories(String businessKey);

    /**
     * Keeps the synthetic "submitted" entries that the plain variant strips; the implementation
     * returns them newest first by end time.
     */
    List<WorkflowHistoricTask> getInstanceHistoriesWithStartEvent(String businessKey);

    /**
     * Keys are workflow business codes, with "-1" for instances whose workflow cannot be found.
     */
    Map<String, List<WorkflowHistoricTask>> getInstancesHistories(String businessKey);

    Map<String, List<WorkflowHistoricTask>> getInstancesHistoriesWithStartEvent(String businessKey);

    /**
     * 用户维度
     * @param userId
     * @return
     */
    Page<Object> getUserHistoryInstances(String userId, List<String> workflowIds, int current, int size);

    /**
     * 审核人维度
     * @return
     */
    Page<Object> getCheckerHistoryInstances(String checker, List<String> workflowIds, int current, int size);

    /**
     * 根据审核人ID 和 业务编码 返回过往由该审核人审核过的业务编号List
     * @param checkerId
     * @param businessCode
     * @return
     */
    List<String> getCheckerHisInstBusinessKeysByCode(String checkerId, String businessCode);

    List<String> getCheckerHisInstBusinessKeysByFlowId(String checkerId, String workflowId);

    /**
     * The implementation returns an empty list for an empty id list instead of querying.
     */
    List<String> getCheckerHisInstBusinessKeysByFlowIds(String checkerId, List<String> workflowIds);

}
