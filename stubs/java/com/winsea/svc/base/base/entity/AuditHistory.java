/* Stand-in for the maker's AuditHistory entity (not available here): one audit record. */
package com.winsea.svc.base.base.entity;

import lombok.Data;

@Data
public class AuditHistory {

    private String businessId;

    private String staffId;

    private String taskName;

    private String auditOpinion;

    private String adoptFlag;

}
