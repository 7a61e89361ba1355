/* Stand-in for the maker's remote notice service (not available here): removes notices kept by the notice task stand-in. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.notice.entity.NoticeTaskInfo;
import com.winsea.svc.notice.entity.base.BaseNotice;
import com.winsea.svc.notice.service.INoticeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = INoticeService.class)
public class NoticeServiceStub implements INoticeService {

    @Autowired
    private NoticeTaskServiceStub noticeTaskService;

    /** TASK takes the pending to-do notices of the business, ALL every notice of it. */
    @Override
    public void removeNotice(BaseNotice.NoticeStatus noticeStatus, String businessCode, String businessId, String vesselId) {
        noticeTaskService.getNotices().removeIf(notice -> businessId.equals(notice.getBusinessId())
                && (null == businessCode || businessCode.equals(notice.getBusinessCode()))
                && (null == vesselId || vesselId.equals(notice.getVesselId()))
                && (BaseNotice.NoticeStatus.ALL == noticeStatus || NoticeTaskInfo.NoticeTaskStatus.TO_BE_PROCESSED == notice.getNoticeTaskStatus()));
    }

}
