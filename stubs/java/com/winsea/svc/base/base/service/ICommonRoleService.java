/* Stand-in for the maker's role service (not available here): role records. */
package com.winsea.svc.base.base.service;

import com.winsea.svc.base.base.entity.CommonRole;

public interface ICommonRoleService {

    CommonRole selectById(String roleId);

}
