/* Stand-in for the maker's remote role service (not available here): answers from the seed data. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.service.ICommonRoleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = ICommonRoleService.class)
public class CommonRoleServiceStub implements ICommonRoleService {

    @Autowired
    private StubSeed seed;

    @Override
    public CommonRole selectById(String roleId) {
        return seed.getRoles().stream().filter(role -> role.getRoleId().equals(roleId)).findFirst().orElse(null);
    }

}
