/* Stand-in for the maker's CommonStaffVessel entity (not available here): a staff-vessel link under a role. */
package com.winsea.svc.base.base.entity;

import lombok.Data;

@Data
public class CommonStaffVessel {

    private String staffId;

    private String vesselId;

    private String roleId;

}
