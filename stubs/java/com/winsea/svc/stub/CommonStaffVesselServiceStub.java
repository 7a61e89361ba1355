/* Stand-in for the maker's remote staff-vessel service (not available here): answers from the seed data. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.base.entity.CommonStaffVessel;
import com.winsea.svc.base.base.service.ICommonStaffVesselService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = ICommonStaffVesselService.class)
public class CommonStaffVesselServiceStub implements ICommonStaffVesselService {

    @Autowired
    private StubSeed seed;

    @Override
    public List<String> findStaffIdsWithVesselAndRoles(String vesselId, List<String> roleIds) {
        return findVesselStaff(vesselId).stream().filter(link -> roleIds.contains(link.getRoleId()))
                .map(CommonStaffVessel::getStaffId).distinct().collect(Collectors.toList());
    }

    @Override
    public List<CommonStaffVessel> findVesselStaff(String vesselId) {
        return seed.getStaffVessels().stream().filter(link -> link.getVesselId().equals(vesselId)).collect(Collectors.toList());
    }

    @Override
    public List<String> getRoleIdsWithStaffAndVessel(String staffId, String vesselId) {
        return findVesselStaff(vesselId).stream().filter(link -> link.getStaffId().equals(staffId))
                .map(CommonStaffVessel::getRoleId).distinct().collect(Collectors.toList());
    }

}
