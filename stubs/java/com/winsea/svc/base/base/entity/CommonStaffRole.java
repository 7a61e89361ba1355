/* Stand-in for the maker's CommonStaffRole entity (not available here): a staff-role link. */
package com.winsea.svc.base.base.entity;

import lombok.Data;

@Data
public class CommonStaffRole {

    private String staffId;

    private String roleId;

    private String major;

}
