/* Stand-in for the maker's BaseNotice (not available here): what every notice carries. */
package com.winsea.svc.notice.entity.base;

import lombok.Data;

@Data
public class BaseNotice {

    /** Whether a notice goes to a staff member or to a role. */
    public enum AcceptStatus { STAFF, ROLE }

    /** Which notices a removal takes: to-do task notices, or all notices of the business. */
    public enum NoticeStatus { TASK, ALL }

    private String acceptId;

    private AcceptStatus acceptType;

    private String vesselId;

    private String compId;

    private String businessCode;

    private String businessId;

    private String businessType;

    private String messageContent;

}
