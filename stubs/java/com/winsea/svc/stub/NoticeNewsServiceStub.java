/* Stand-in for the maker's remote notice news service (not available here): keeps news notices in memory. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.notice.entity.NoticeNewsInfo;
import com.winsea.svc.notice.service.INoticeNewsService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = INoticeNewsService.class)
public class NoticeNewsServiceStub implements INoticeNewsService {

    @Getter
    private final List<NoticeNewsInfo> news = new CopyOnWriteArrayList<>();

    @Override
    public void createNoticeNews(List<String> acceptIds, String vesselId, NoticeNewsInfo noticeNewsInfo) {
        acceptIds.forEach(acceptId -> {
            NoticeNewsInfo notice = new NoticeNewsInfo();
            BeanUtils.copyProperties(noticeNewsInfo, notice);
            notice.setAcceptId(acceptId);
            notice.setVesselId(vesselId);
            news.add(notice);
        });
    }

}
