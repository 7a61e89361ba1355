/* Stand-in for the maker's remote flow business table service (not available here): answers from the seed data. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.base.entity.CommonFlowBusinessTable;
import com.winsea.svc.base.base.service.ICommonFlowBusinessTableService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = ICommonFlowBusinessTableService.class)
public class CommonFlowBusinessTableServiceStub implements ICommonFlowBusinessTableService {

    @Autowired
    private StubSeed seed;

    @Override
    public CommonFlowBusinessTable selectById(String businessCode) {
        return seed.getFlowBusinessTables().stream().filter(table -> table.getBusinessCode().equals(businessCode)).findFirst().orElse(null);
    }

}
