/* Stand-in for the maker's notice news service (not available here): news notices. */
package com.winsea.svc.notice.service;

import com.winsea.svc.notice.entity.NoticeNewsInfo;

import java.util.List;

public interface INoticeNewsService {

    void createNoticeNews(List<String> acceptIds, String vesselId, NoticeNewsInfo noticeNewsInfo);

}
