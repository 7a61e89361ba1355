/* Stand-in for the maker's NoticeTaskInfo (not available here): a to-do or return notice. */
package com.winsea.svc.notice.entity;

import com.winsea.svc.notice.entity.base.BaseNotice;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class NoticeTaskInfo extends BaseNotice {

    public enum NoticeTaskStatus { TO_BE_PROCESSED, PROCESSED, RETURN }

    private NoticeTaskStatus noticeTaskStatus;

    private String returnAuditMind;

    /** Staff who handled the notice. */
    private String handlerId;

}
