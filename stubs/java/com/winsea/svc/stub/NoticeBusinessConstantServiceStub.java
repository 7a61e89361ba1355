/* Stand-in for the maker's remote notice business constant service (not available here): answers from the seed data. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.notice.entity.NoticeBusinessConstantInfo;
import com.winsea.svc.notice.service.INoticeBusinessConstantService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = INoticeBusinessConstantService.class)
public class NoticeBusinessConstantServiceStub implements INoticeBusinessConstantService {

    @Autowired
    private StubSeed seed;

    @Override
    public NoticeBusinessConstantInfo findBusinessCodeInfo(String businessCode) {
        return seed.getBusinessConstants().stream().filter(info -> info.getBusinessCode().equals(businessCode)).findFirst().orElse(null);
    }

}
