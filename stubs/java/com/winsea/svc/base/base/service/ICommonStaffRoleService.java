/* Stand-in for the maker's staff-role service (not available here): staff-role links. */
package com.winsea.svc.base.base.service;

import com.baomidou.mybatisplus.mapper.Wrapper;
import com.winsea.svc.base.base.entity.CommonStaffRole;

import java.util.List;

public interface ICommonStaffRoleService {

    List<CommonStaffRole> selectList(Wrapper<CommonStaffRole> wrapper);

    List<CommonStaffRole> findStaffRoles(List<String> staffIds);

    List<CommonStaffRole> getRelationshipsByStaffId(String staffId);

}
