/* Stand-in for the maker's NoticeNewsInfo (not available here): a news notice, such as the approval news. */
package com.winsea.svc.notice.entity;

import com.winsea.svc.notice.entity.base.BaseNotice;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class NoticeNewsInfo extends BaseNotice {

}
