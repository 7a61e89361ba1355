/* Stand-in for the maker's notice task service (not available here): to-do and return notices. */
package com.winsea.svc.notice.service;

import com.winsea.svc.notice.entity.NoticeTaskInfo;

import java.util.List;

public interface INoticeTaskService {

    /** One notice per accept id. */
    void createNoticeTask(List<String> acceptIds, String vesselId, NoticeTaskInfo noticeTaskInfo);

    List<NoticeTaskInfo> findNoticeTaskByBusiness(String businessCode, String businessId, NoticeTaskInfo.NoticeTaskStatus status);

    /** Marks the staff's pending notices of the business handled. */
    void handleNoticeTaskInfo(String staffId, String businessCode, String businessId, String vesselId);

    void removeReturnTask(String businessCode, String businessId);

}
