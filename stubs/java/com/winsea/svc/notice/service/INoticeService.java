/* Stand-in for the maker's notice service (not available here): removes notices. */
package com.winsea.svc.notice.service;

import com.winsea.svc.notice.entity.base.BaseNotice;

public interface INoticeService {

    /** A null business code or vessel id matches any. */
    void removeNotice(BaseNotice.NoticeStatus noticeStatus, String businessCode, String businessId, String vesselId);

}
