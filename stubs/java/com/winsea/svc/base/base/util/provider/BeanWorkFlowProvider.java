/* Stand-in for the maker's BeanWorkFlowProvider (not available here): implemented by business modules as beans named after their business code. */
package com.winsea.svc.base.base.util.provider;

import java.util.List;

public interface BeanWorkFlowProvider {

    String getVesselId(String businessKey);

    String getDeptId(String businessKey);

    String getNotificeTask(String businessKey);

    String getNotificeReturn(String businessKey);

    String getNotificeMessage(String businessKey);

    List<String> getReturnStaffIds(String businessKey);

}
