/* Stand-in for the maker's audit history service (not available here): audit records. */
package com.winsea.svc.base.base.service;

import com.winsea.svc.base.base.entity.AuditHistory;

public interface IAuditHistoryService {

    void create(AuditHistory auditHistory);

}
