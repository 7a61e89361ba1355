/* Stand-in for the maker's company service (not available here): company records. */
package com.winsea.svc.base.base.service;

import com.winsea.svc.base.base.entity.CommonCompany;

public interface ICommonCompanyService {

    CommonCompany selectById(String compId);

}
