/* Stand-in for the maker's IWorkflowTaskChecklist (not available here): implemented by business modules. */
package com.yh.saas.common.support.workflow;

import java.util.List;
import java.util.Map;

public interface IWorkflowTaskChecklist<T> {

    /** Variables that the gateway conditions of the business's workflow evaluate. */
    Map<String, Object> getCondtionValueMap(String businessKey);

    /** One record per business key, in the same order. */
    List<T> getRecords(List<String> businessKeys);

}
