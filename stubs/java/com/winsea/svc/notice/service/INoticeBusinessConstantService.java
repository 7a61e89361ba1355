/* Stand-in for the maker's notice business constant service (not available here): notice names per business code. */
package com.winsea.svc.notice.service;

import com.winsea.svc.notice.entity.NoticeBusinessConstantInfo;

public interface INoticeBusinessConstantService {

    NoticeBusinessConstantInfo findBusinessCodeInfo(String businessCode);

}
