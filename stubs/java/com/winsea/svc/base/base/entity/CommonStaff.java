/* Stand-in for the maker's CommonStaff entity (not available here): a staff member. */
package com.winsea.svc.base.base.entity;

import lombok.Data;

@Data
public class CommonStaff {

    private String staffId;

    private String staffName;

    private String compId;

    private String deptId;

    private String majorRoleId;

    private String majorRoleName;

}
