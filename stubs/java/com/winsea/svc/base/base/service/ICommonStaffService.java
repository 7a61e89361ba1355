/* Stand-in for the maker's staff service (not available here): staff records. */
package com.winsea.svc.base.base.service;

import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.entity.CommonStaff;

import java.util.Collection;
import java.util.List;

public interface ICommonStaffService {

    CommonStaff selectById(String staffId);

    CommonStaff getInfo(String staffId);

    CommonStaff getStaffInfoExcludeDeleteFlag(String staffId);

    /** The staff's roles, the major one with major "1". */
    List<CommonRole> getStaffRoles(String staffId);

    List<CommonStaff> selectBatchIds(Collection<String> staffIds);

}
