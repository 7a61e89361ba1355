/*
 * Resolves workflow users. getUsersByRoles looks up staff-role rows for the given role ids and
 * returns each staff id once. getUsers splits a comma-separated string of user ids.
 */
package com.yh.saas.toolkit.workflow.service.impl;

import com.alipay.sofa.runtime.api.annotation.SofaReference;
import com.baomidou.mybatisplus.mapper.EntityWrapper;
import com.winsea.svc.base.base.entity.CommonStaffRole;
import com.winsea.svc.base.base.service.ICommonStaffRoleService;
import com.yh.saas.toolkit.workflow.service.IWorkflowUserService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 工作流用户接口
 */
@Service
public class WorkflowUserServiceImpl implements IWorkflowUserService {

    @SofaReference
    private ICommonStaffRoleService staffRoleService;

    @Override
    public List<String> getUsersByRoles(String roleIds) {
        List<CommonStaffRole> result = this.staffRoleService.selectList(new EntityWrapper().in("role_id", roleIds));
        // distinct keeps first-seen order, so staff holding several of the roles appear once.
        return result.stream().map(row -> row.getStaffId()).distinct().collect(Collectors.toList());
    }

    @Override
    public List<String> getUsers(String userIds) {
        // Parts are not trimmed, so "a, b" yields "a" and " b", and trailing empty parts are
        // dropped by split.
        return Arrays.asList(userIds.split(","));
    }
}
