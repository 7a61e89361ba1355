/*
 * Stand-in for the maker's sign-in utilities (not available here): the current user is held per
 * thread and set by the caller; roles are read from the staff stand-in.
 */
package com.winsea.svc.base.security.util;

import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.service.ICommonStaffService;
import com.winsea.svc.base.security.entity.User;
import com.yh.saas.common.support.util.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class AuthSecurityUtils {

    private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<>();

    private AuthSecurityUtils() {
    }

    public static void setCurrentUser(User user) {
        CURRENT_USER.set(user);
    }

    public static User getCurrentUserInfo() {
        return CURRENT_USER.get();
    }

    public static String getCurrentUserId() {
        return null == CURRENT_USER.get() ? null : CURRENT_USER.get().getUserId();
    }

    public static List<CommonRole> getUserRoles(String userId) {
        if (null == userId) {
            return new ArrayList<>();
        }
        return ContextWrapper.getApplicationContext().getBean(ICommonStaffService.class).getStaffRoles(userId);
    }

}
