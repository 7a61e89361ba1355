/* Stand-in for the maker's NoticeCopywritingConstants (not available here): notice text templates; {0} role name, {1} staff name, {2} receipt name. */
package com.winsea.svc.notice.utils.constants;

import com.winsea.svc.notice.entity.NoticeTaskInfo;

public class NoticeCopywritingConstants {

    public static final String TO_BE_PROCESSED = "{0}{1}提交的{2}待您审核。";

    public static final String RETURN = "您提交的{2}已被{0}{1}退回。";

    private NoticeCopywritingConstants() {
    }

    public static String getCopywriting(NoticeTaskInfo.NoticeTaskStatus status) {
        return NoticeTaskInfo.NoticeTaskStatus.RETURN == status ? RETURN : TO_BE_PROCESSED;
    }

}
