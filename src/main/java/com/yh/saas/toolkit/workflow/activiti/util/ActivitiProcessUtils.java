/*
 * Thin wrappers over RuntimeService and RepositoryService: look up running process instances,
 * fetch the deployed diagram, load the main BPMN process, and read, write or remove process
 * variables by execution id. Services are fetched from the Spring application context on each
 * call. ActivitiTaskUtils relies on getMainProcess for its model lookups.
 */
package com.yh.saas.toolkit.workflow.activiti.util;

import com.yh.saas.common.support.util.ContextWrapper;

import java.io.InputStream;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;

/**
 * Activiti工作流核心工具类
 * 
 */
public class ActivitiProcessUtils {

	/**
	 * <p>私有化构造器，私有化方法都为工具类服务，不容许实例化	
	 */
	private ActivitiProcessUtils() {
		
	}
	
	/**
	 * 根据id查询实例
	 * 
	 * @param instanceId
	 * @return
	 */
	public static ProcessInstance getInstanceById(String instanceId) {
		
		// Only running instances are found, with process variables loaded. The result is null when
		// the id matches none.
		return getRuntimeService().createProcessInstanceQuery()
				.processInstanceId(instanceId).includeProcessVariables().singleResult();
	}
	
    /**
     * 根据流程id获取流程图
	 * 
     * @param workflowId
     * @return
     */
	public static InputStream getProcessDiagram(String workflowId) {
    	
    	// Matches on the definition key, not the deployment id.
    	ProcessDefinition processDefinition = getRepositoryService()
    			.createProcessDefinitionQuery()
    			.processDefinitionKey(workflowId)// 使用流程定义的key,其等于xml中process节点的id
    			.singleResult();
		if (null != processDefinition) {
			return getRepositoryService().getProcessDiagram(processDefinition.getId());
		}
		// A missing definition gives null instead of a stream.
		return null;

    	
    }
    
    /**
     * 通过流程和业务key获取流程实例
     * 
     * @param workflowId
     * @param businessKey
     * @return
     */
    public static ProcessInstance findInstanceByWorkflowIdAndBusinessKey(String workflowId, String businessKey) {
    	
        // Only running instances are searched; ActivitiHistoryUtils.findHistoricProcessInstance
        // covers finished ones.
        return getRuntimeService().createProcessInstanceQuery()
				.processDefinitionKey(workflowId)
				.processInstanceBusinessKey(businessKey)
				.includeProcessVariables()
				.singleResult();
    }
    
    /**
     * 获取流程模型主活动节点
     * 
     * @param processDefinitionId
     * @return
     */
    public static Process getMainProcess(String processDefinitionId) {
    	
    	BpmnModel bpmnModel = getRepositoryService().getBpmnModel(processDefinitionId);
    	// Only the main process of the model is returned, not any other process in the same
    	// definition.
    	return bpmnModel.getMainProcess();
    }
    
    /**
     * @param processExecutionId
     * @param varName
     * @param varValue
     */
    public static void setProcessVariable(String processExecutionId, String varName, Object varValue) {
    	
    	// The variable is set through the execution, not as a task-local value, so tasks of that
    	// execution can read it.
    	getRuntimeService().setVariable(processExecutionId, varName, varValue);
    }
    
    /**
     * @param processExecutionId
     * @param varName
     * @param clazz
     * @return
     */
    public static <T> T getProcessVariable(String processExecutionId, String varName, Class<T> clazz) {
    	
    	return getRuntimeService().getVariable(processExecutionId, varName, clazz);
    }
    
    /**
     * @param processExecutionId
     * @param varName
     */
    public static void removeProcessVariable(String processExecutionId, String varName) {
    	
    	getRuntimeService().removeVariable(processExecutionId, varName);
    }
    
    private static RepositoryService getRepositoryService() {
    	
    	return ContextWrapper.getApplicationContext()
    			.getBean(RepositoryService.class);
    }
    
    private static RuntimeService getRuntimeService() {
    	
    	return ContextWrapper.getApplicationContext()
    			.getBean(RuntimeService.class);
    }
    
}
