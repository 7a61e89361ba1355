/* Stand-in for the maker's remote company service (not available here): answers from the seed data. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.base.entity.CommonCompany;
import com.winsea.svc.base.base.service.ICommonCompanyService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = ICommonCompanyService.class)
public class CommonCompanyServiceStub implements ICommonCompanyService {

    @Autowired
    private StubSeed seed;

    @Override
    public CommonCompany selectById(String compId) {
        return seed.getCompanies().stream().filter(company -> company.getCompId().equals(compId)).findFirst().orElse(null);
    }

}
