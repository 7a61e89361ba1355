/* Stand-in for the maker's CommonRole entity (not available here): a role; major is "1" for a staff's major role. */
package com.winsea.svc.base.base.entity;

import lombok.Data;

@Data
public class CommonRole {

    private String roleId;

    private String roleName;

    private String deptId;

    private String major;

}
