/*
 * Builds Activiti history queries over process instances and tasks, filtered by process definition
 * keys, business key, assignee, starter or involved user. Some methods return the query unexecuted
 * so callers can add filters, ordering or paging. Others run the query and return a list or a
 * single result. HistoryService is looked up from the Spring application context on every call.
 */
package com.yh.saas.toolkit.workflow.activiti.util;

import com.yh.saas.common.support.util.ContextWrapper;

import java.util.List;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;

/**
 * Activiti工作流历史工具类
 * 
 */
public class ActivitiHistoryUtils {

	/**
	 * <p>私有化构造器，私有化方法都为工具类服务，不容许实例化	
	 */
	private ActivitiHistoryUtils() {
		
	}
	
	/**
	 * 查询用户可以激活流程
	 * 
	 * @param userId
	 * @param workflowIds
	 * @return
	 */
    public static List<HistoricProcessInstance> getHistoricInstancesOnActivate(String userId, 
    		List<String> workflowIds) {

    	// "startInfos" lists "userId|epochMillis" entries split by ",", so userId is matched as a
    	// whole entry name: at the start, or after a comma.
    	return getHistoryService().createHistoricProcessInstanceQuery()
    				.processDefinitionKeyIn(workflowIds)
    				.or()
    				.variableValueLike("startInfos", userId + "|%")
    				.variableValueLike("startInfos", "%," + userId + "|%")
    				.endOr()
    				.list();
	}
    
    /**
     * 获取用户及所在组的任务查询器
     * 
     * @param userId
     * @param workflowIds
     * @return
     */
    public static HistoricTaskInstanceQuery getHistoricTaskInstanceQuery(String userId, List<String> workflowIds) {
    	
    	// Matches tasks whose assignee is userId. The query is returned unexecuted so the caller
    	// can still refine and run it.
    	return getHistoryService().createHistoricTaskInstanceQuery()
    			.processDefinitionKeyIn(workflowIds)
    			.taskAssignee(userId);
    }
    
    /**
     * 根据workflow和businessKey获取任务历史
     * 
     * @param workflowId
     * @param businessKey
     * @return
     */
    public static List<HistoricTaskInstance> getHistories(String workflowId, String businessKey) {
		// Returns tasks from every instance of this definition key that carries the business key,
		// with each task's local variables loaded.
		return getHistoryService().createHistoricTaskInstanceQuery()
                .processDefinitionKey(workflowId)
                .processInstanceBusinessKey(businessKey)
                .includeTaskLocalVariables() // 定义任务局部变量使能
                .list();
	}
    
    /**
     * 获取流程历史实例
     * 
     * @param workflowId
     * @param businessKey
     * @return
     */
    public static HistoricProcessInstance findHistoricProcessInstance(String workflowId, String businessKey) {
    	
    	// singleResult throws if more than one historic instance matches the key pair and returns
    	// null if none matches.
    	return getHistoryService().createHistoricProcessInstanceQuery()
				.processDefinitionKey(workflowId)
				.processInstanceBusinessKey(businessKey)
				.includeProcessVariables()
				.singleResult();
    }
    
    /**
     * <p>根据businessKey获取流程历史实例
     * <p>其中可以获取到上一个流程的信息
     * 
     * @param businessKey
     * @return
     */
    public static List<HistoricProcessInstance> findHistoricProcessInstances(String businessKey) {
    	
    	// No definition key is given, so instances of earlier processes run on the same business
    	// key are returned as well.
    	return getHistoryService().createHistoricProcessInstanceQuery()
    			.processInstanceBusinessKey(businessKey).includeProcessVariables().list();
    }
    
    /**
     * 获取历史流程实例
     * 
     * @param instanceId
     * @return
     */
    public static HistoricProcessInstance getHistoricProcessInstance(String instanceId) {

    	// Unlike the neighbouring lookups, this one does not load process variables.
    	return getHistoryService().createHistoricProcessInstanceQuery().
    			processInstanceId(instanceId).singleResult();
    }
    
    /**
     * @param userId
     * @param workflowIds
     * @return
     */
    public static HistoricProcessInstanceQuery 
			getHistoricProcessInstanceQueryByUser(String userId, List<String> workflowIds) {
		
		// startedBy matches the start user recorded on the instance. Variables are loaded so
		// callers can read them from each result.
		return getHistoryService().createHistoricProcessInstanceQuery().startedBy(userId)
    			.processDefinitionKeyIn(workflowIds).includeProcessVariables();
	}
    
    /**
     * 获取查询器，通过审核人id
     * 
     * @param checkerId
     * @param workflowIds
     * @return
     */
    public static HistoricProcessInstanceQuery 
		getHistoricProcessInstanceQueryByChecker(String checkerId, List<String> workflowIds) {

    	// involvedUser matches instances that the user is linked to through identity links, not
    	// only the ones that user started.
    	return getHistoryService().createHistoricProcessInstanceQuery().involvedUser(checkerId)
    			.processDefinitionKeyIn(workflowIds).includeProcessVariables();
	}
    
    private static HistoryService getHistoryService() {
    	
    	return ContextWrapper.getApplicationContext()
    			.getBean(HistoryService.class);
    }
    
}
