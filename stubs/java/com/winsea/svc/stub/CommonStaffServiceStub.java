/* Stand-in for the maker's remote staff service (not available here): answers from the seed data. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.entity.CommonStaff;
import com.winsea.svc.base.base.service.ICommonRoleService;
import com.winsea.svc.base.base.service.ICommonStaffService;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = ICommonStaffService.class)
public class CommonStaffServiceStub implements ICommonStaffService {

    @Autowired
    private StubSeed seed;

    @Autowired
    private ICommonRoleService roleService;

    @Override
    public CommonStaff selectById(String staffId) {
        return seed.getStaff().stream().filter(staff -> staff.getStaffId().equals(staffId)).findFirst().orElse(null);
    }

    @Override
    public CommonStaff getInfo(String staffId) {
        return selectById(staffId);
    }

    @Override
    public CommonStaff getStaffInfoExcludeDeleteFlag(String staffId) {
        return selectById(staffId);
    }

    @Override
    public List<CommonRole> getStaffRoles(String staffId) {
        return seed.getStaffRoles().stream().filter(link -> link.getStaffId().equals(staffId)).map(link -> {
            CommonRole role = new CommonRole();
            BeanUtils.copyProperties(roleService.selectById(link.getRoleId()), role);
            role.setMajor(link.getMajor());
            return role;
        }).collect(Collectors.toList());
    }

    @Override
    public List<CommonStaff> selectBatchIds(Collection<String> staffIds) {
        return seed.getStaff().stream().filter(staff -> staffIds.contains(staff.getStaffId())).collect(Collectors.toList());
    }

}
