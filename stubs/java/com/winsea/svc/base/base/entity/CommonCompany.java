/* Stand-in for the maker's CommonCompany entity (not available here): a company. */
package com.winsea.svc.base.base.entity;

import lombok.Data;

@Data
public class CommonCompany {

    private String compId;

    private String compName;

    private String tenantId;

}
