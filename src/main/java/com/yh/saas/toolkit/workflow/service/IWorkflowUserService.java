package com.yh.saas.toolkit.workflow.service;

import java.util.List;

/**
 * Each method takes its ids as one string.
 */
public interface IWorkflowUserService {

    //根据角色找到所有人员
    List<String> getUsersByRoles(String roleIds);

    //根据人员ID找到所有人员
    List<String> getUsers(String userIds);

}
