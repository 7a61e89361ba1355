/* Stand-in for the maker's remote audit history service (not available here): keeps audit records in memory. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.base.entity.AuditHistory;
import com.winsea.svc.base.base.service.IAuditHistoryService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = IAuditHistoryService.class)
public class AuditHistoryServiceStub implements IAuditHistoryService {

    @Getter
    private final List<AuditHistory> histories = new CopyOnWriteArrayList<>();

    @Override
    public void create(AuditHistory auditHistory) {
        histories.add(auditHistory);
    }

}
