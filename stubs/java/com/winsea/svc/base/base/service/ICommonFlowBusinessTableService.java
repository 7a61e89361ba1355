/* Stand-in for the maker's flow business table service (not available here): business code to entity class. */
package com.winsea.svc.base.base.service;

import com.winsea.svc.base.base.entity.CommonFlowBusinessTable;

public interface ICommonFlowBusinessTableService {

    CommonFlowBusinessTable selectById(String businessCode);

}
