/* Stand-in for the maker's remote staff-role service (not available here): answers from the seed data. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.baomidou.mybatisplus.mapper.Wrapper;
import com.winsea.svc.base.base.entity.CommonStaffRole;
import com.winsea.svc.base.base.service.ICommonStaffRoleService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = ICommonStaffRoleService.class)
public class CommonStaffRoleServiceStub implements ICommonStaffRoleService {

    @Autowired
    private StubSeed seed;

    @Override
    public List<CommonStaffRole> selectList(Wrapper<CommonStaffRole> wrapper) {
        return StubWrappers.filter(seed.getStaffRoles(), wrapper);
    }

    @Override
    public List<CommonStaffRole> findStaffRoles(List<String> staffIds) {
        return seed.getStaffRoles().stream().filter(link -> staffIds.contains(link.getStaffId())).collect(Collectors.toList());
    }

    @Override
    public List<CommonStaffRole> getRelationshipsByStaffId(String staffId) {
        return findStaffRoles(List.of(staffId));
    }

}
