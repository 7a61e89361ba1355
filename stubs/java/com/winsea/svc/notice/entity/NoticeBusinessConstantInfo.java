/* Stand-in for the maker's NoticeBusinessConstantInfo (not available here): the notice names of a business code. */
package com.winsea.svc.notice.entity;

import lombok.Data;

@Data
public class NoticeBusinessConstantInfo {

    private String businessCode;

    private String receiptName;

}
