/* Stand-in for the maker's staff-vessel service (not available here): staff-vessel links. */
package com.winsea.svc.base.base.service;

import com.winsea.svc.base.base.entity.CommonStaffVessel;

import java.util.List;

public interface ICommonStaffVesselService {

    List<String> findStaffIdsWithVesselAndRoles(String vesselId, List<String> roleIds);

    List<CommonStaffVessel> findVesselStaff(String vesselId);

    List<String> getRoleIdsWithStaffAndVessel(String staffId, String vesselId);

}
