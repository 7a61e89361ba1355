/* Stand-in for the maker's remote notice task service (not available here): keeps to-do and return notices in memory. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.notice.entity.NoticeTaskInfo;
import com.winsea.svc.notice.entity.base.BaseNotice;
import com.winsea.svc.notice.service.INoticeTaskService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = INoticeTaskService.class)
public class NoticeTaskServiceStub implements INoticeTaskService {

    @Getter
    private final List<NoticeTaskInfo> notices = new CopyOnWriteArrayList<>();

    @Override
    public void createNoticeTask(List<String> acceptIds, String vesselId, NoticeTaskInfo noticeTaskInfo) {
        acceptIds.forEach(acceptId -> {
            NoticeTaskInfo notice = new NoticeTaskInfo();
            BeanUtils.copyProperties(noticeTaskInfo, notice);
            notice.setAcceptId(acceptId);
            notice.setVesselId(vesselId);
            notices.add(notice);
        });
    }

    @Override
    public List<NoticeTaskInfo> findNoticeTaskByBusiness(String businessCode, String businessId, NoticeTaskInfo.NoticeTaskStatus status) {
        return notices.stream().filter(notice -> businessCode.equals(notice.getBusinessCode()) && businessId.equals(notice.getBusinessId())
                && status == notice.getNoticeTaskStatus()).collect(Collectors.toList());
    }

    /** A role notice is handled by whoever handles it; a staff notice only by that staff. */
    @Override
    public void handleNoticeTaskInfo(String staffId, String businessCode, String businessId, String vesselId) {
        findNoticeTaskByBusiness(businessCode, businessId, NoticeTaskInfo.NoticeTaskStatus.TO_BE_PROCESSED).stream()
                .filter(notice -> BaseNotice.AcceptStatus.ROLE == notice.getAcceptType() || staffId.equals(notice.getAcceptId()))
                .forEach(notice -> {
                    notice.setNoticeTaskStatus(NoticeTaskInfo.NoticeTaskStatus.PROCESSED);
                    notice.setHandlerId(staffId);
                });
    }

    @Override
    public void removeReturnTask(String businessCode, String businessId) {
        notices.removeAll(findNoticeTaskByBusiness(businessCode, businessId, NoticeTaskInfo.NoticeTaskStatus.RETURN));
    }

}
