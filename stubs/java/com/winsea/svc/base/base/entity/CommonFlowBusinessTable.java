/* Stand-in for the maker's CommonFlowBusinessTable entity (not available here): maps a business code to its entity class. */
package com.winsea.svc.base.base.entity;

import lombok.Data;

@Data
public class CommonFlowBusinessTable {

    private String businessCode;

    private String businessTableEntityClass;

}
