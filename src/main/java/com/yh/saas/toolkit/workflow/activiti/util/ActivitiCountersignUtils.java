/*
 * Classifies multi-instance BPMN user tasks by their completion condition as a countersign (a
 * ratio such as "nrOfCompletedInstances/nrOfInstances >= 0.6") or an or-sign (one approval), and
 * decides whether a countersign can still reach its required approvals. No state is held in the
 * class; engine services come from the Spring application context on each call. Progress uses the
 * custom task variable "myLoopCounter", which ActivitiTaskUtils stores under a node-key prefix.
 * increaseLoopCounter must have run for a node before canCompleteCountersign reads that counter,
 * and clearCountersignVars removes the counter together with the engine's multi-instance counters.
 */
package com.yh.saas.toolkit.workflow.activiti.util;

import com.yh.saas.common.support.util.ContextWrapper;
import com.yh.saas.common.support.util.StringUtils;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.task.Task;

/**
 * Activiti会签工具类
 * 
 */
public class ActivitiCountersignUtils {

    private static final String VAR_NAME_LOOP_COUNTER = "loopCounter";//多实例循环计数器
	private static final String VAR_NAME_NR_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";//多实例通过个数
	private static final String VAR_NAME_NR_OF_INSTANCES = "nrOfInstances";//多实例总个数
	/**
	 * Both getDeclaredApprovedCount and isCountersignatureTask(DelegateTask) look for this
	 * substring after "${", "}", ">=" and "==" have been stripped from the condition.
	 */
	private static final String VAR_EXPR_APPROVAL_PASSED = VAR_NAME_NR_OF_COMPLETED_INSTANCES + "/" + VAR_NAME_NR_OF_INSTANCES; // 会签通过比例变量以及表达式，比如：nrOfCompletedInstances/nrOfInstances >= 0.6, 表示60%会签通过率
	
	/**
	 * <p>私有化构造器，私有化方法都为工具类服务，不容许实例化	
	 */
	private ActivitiCountersignUtils() {
		
	}
	
    /**
     * <p>获取会签声明通过总人数，根据完成条件表达式，比如：nrOfCompletedInstances/nrOfInstances >= 0.6
     * <p>处理后获得0.6，而实例总个数为变量nrOfInstances
     * <p>乘以后结果就是声明通过个数
     * 
     * @param multiInstanceLoopCharacteristics
     * @param nrOfInstances
     * @return
     */
    private static int getDeclaredApprovedCount(MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics, 
    		int nrOfInstances) {
    	
    	// Stripping turns "${nrOfCompletedInstances/nrOfInstances >= 0.5}" into
    	// "nrOfCompletedInstances/nrOfInstances  0.5", leaving the variable names and the
    	// threshold.
    	String completionCondition = multiInstanceLoopCharacteristics.getCompletionCondition()
    			.replace("${", "").replace("}", "").replace(">=", "").replace("==", "");
    	
    	// 会签条件判断
    	if (completionCondition.contains(VAR_EXPR_APPROVAL_PASSED)) {
    		completionCondition = completionCondition.replace(VAR_EXPR_APPROVAL_PASSED, "").trim();// 去除表达式其他要素
    		// Rounding up means a fractional requirement asks for one more approver. With 0.5 and
    		// 5 instances, 2.5 becomes 3; with 4 instances, 2.0 stays 2.
    		return (int)Math.ceil(Double.valueOf(completionCondition)*nrOfInstances);// 向上取整
    	}
    	
    	// 或签判断
    	completionCondition = completionCondition.replace(VAR_NAME_NR_OF_COMPLETED_INSTANCES, "").trim();// 去除表达式次要部分
    	// For "${nrOfCompletedInstances == 1}" the remainder is "1". Any other leftover text makes
    	// parseInt throw NumberFormatException.
    	return Integer.parseInt(completionCondition);
    }
    
    /**
     * <p>根据活动的Task获得对应的流程图，判断是否是会签
     * <p>使用该方法注意当前task的闭环性做处理
     * 
     * @param task
     * @return
     */
    public static boolean isCountersignTask(Task task) {
        return isCountersignTask(task.getProcessDefinitionId(), task.getTaskDefinitionKey());
    }
    
    /**
     * <p>使用流程定义、活动节点获取流程图，判断是否是会签
     * <p>使用该方法注意当前活动节点的闭环性做处理
     * 
     * @param processDefinitionId
     * @param taskDefinitionKey
     * @return
     */
    public static boolean isCountersignTask(String processDefinitionId, String taskDefinitionKey) {
        // Any multi-instance node with a non-empty completion condition counts here, so or-sign
        // nodes also return true.
        UserTask userTask = ActivitiTaskUtils.getUserTask(processDefinitionId, taskDefinitionKey);
        MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = userTask.getLoopCharacteristics();
        return (null != multiInstanceLoopCharacteristics 
            	&& !StringUtils.isEmpty(multiInstanceLoopCharacteristics.getCompletionCondition()));
    }
    
    /**
     * 判断流程节点是否是或签
     * 
     * @param processDefinitionId
     * @param taskDefinitionKey
     * @return
     */
    public static boolean isOrsignTask(String processDefinitionId, String taskDefinitionKey) {
        UserTask userTask = ActivitiTaskUtils.getUserTask(processDefinitionId, taskDefinitionKey);
        MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = userTask.getLoopCharacteristics();
        // This is an exact string comparison, so any different spacing or operator in the
        // condition returns false, as does a node that is not multi-instance.
        if (null != multiInstanceLoopCharacteristics && "${nrOfCompletedInstances == 1}".equals(multiInstanceLoopCharacteristics.getCompletionCondition())) {
            return true;
        }
        return false;
    }
    
    /**
     * 判断会签是否通过
     * 
     * @param task
     * @return
     */
    public static boolean canCompleteCountersign(Task task) {
    	
    	TaskService taskService = getTaskService();
    
    	UserTask userTask = ActivitiTaskUtils.getUserTask(task.getProcessDefinitionId(),
    			task.getTaskDefinitionKey());
    	MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = userTask.getLoopCharacteristics();
    	
    	// This reads the node-prefixed "myLoopCounter" and unboxes it to int, so
    	// increaseLoopCounter must already have stored a value for this node.
    	int loopCounter = ActivitiTaskUtils.getTaskVariable(task.getId(), 
    			"myLoopCounter", Integer.class);
        // nrOfInstances and nrOfCompletedInstances are the engine's multi-instance variables, read
        // through the task's execution scope.
        int nrOfInstances = taskService.getVariable(task.getId(), VAR_NAME_NR_OF_INSTANCES, Integer.class);
        int nrOfCompletedInstances = taskService.getVariable(task.getId(), 
        		VAR_NAME_NR_OF_COMPLETED_INSTANCES, Integer.class);
        int declaredApprovedCount = getDeclaredApprovedCount(multiInstanceLoopCharacteristics, nrOfInstances);
        
        // Returns true while the approvals still needed fit into the instances left. With 5
        // instances, 3 required, 1 completed and a counter of 2, the check is 3-1=2 <= 5-2=3, so
        // it returns true.
        return (declaredApprovedCount - nrOfCompletedInstances) <= (nrOfInstances - loopCounter);
    }
    
    /**
     * <p>任务完成后，清空会签循环计数器等变量
     * <p>方便下一次使用
     * 
     * @param task
     */
    public static void clearCountersignVars(Task task) {
    	
    	TaskService taskService = getTaskService();
    			
    	// Removes the three engine counter names through the task, then the custom counter under
    	// every node prefix.
    	taskService.removeVariable(task.getId(), VAR_NAME_LOOP_COUNTER);
    	taskService.removeVariable(task.getId(), VAR_NAME_NR_OF_INSTANCES);
    	taskService.removeVariable(task.getId(), VAR_NAME_NR_OF_COMPLETED_INSTANCES);
    	
    	ActivitiTaskUtils.removeTaskVariable(task.getId(), "myLoopCounter", true);
    }
    
    /**
     * <p>自增循环计数器，使用自定义名称避免拿不到
     * 
     * @param taskId
     */
    public static void increaseLoopCounter(String taskId) {
    	// The first call stores 1 and each later call adds one. Because setTaskVariable prefixes
    	// the node key, every node keeps its own count.
    	Integer preLoopCounter = ActivitiTaskUtils.getTaskVariable(taskId, 
    			"myLoopCounter", Integer.class);
    	ActivitiTaskUtils.setTaskVariable(taskId, "myLoopCounter", 
    			null == preLoopCounter ? 1 : ++preLoopCounter);
    }
    
    /**
     * <p>前台存储在流程配置中的那个会签特有变量
     * 
     * @param delegateTask
     * @return
     */
    public static boolean isCountersignatureTask(DelegateTask delegateTask) {
        String processDefinitionId = delegateTask.getProcessDefinitionId();
        String taskDefinitionKey = delegateTask.getTaskDefinitionKey();
        UserTask userTask = getUserTask(processDefinitionId, taskDefinitionKey);
        MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = userTask.getLoopCharacteristics();
    	// Unlike isCountersignTask, this returns true only for the ratio form;
    	// "${nrOfCompletedInstances == 1}" gives false.
    	String completionCondition = multiInstanceLoopCharacteristics.getCompletionCondition()
    			.replace("${", "").replace("}", "").replace(">=", "").replace("==", "");

        // 会签条件判断
    	return completionCondition.contains(VAR_EXPR_APPROVAL_PASSED);
    }
    
    /**
     * <p>前台存储在流程配置中的那个会签特有变量
     * 
     * @param userTask
     * @return
     */
    public static boolean isCountersignatureTask(UserTask userTask) {
        MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = userTask.getLoopCharacteristics();
        // Returns true for any non-empty completion condition, so or-sign nodes count here as
        // well.
        return (!StringUtils.isEmpty(multiInstanceLoopCharacteristics.getCompletionCondition()));
    }
    
    private static UserTask getUserTask(String processDefinitionId, String taskDefinitionKey) {
    	
    	RepositoryService repositoryService = ContextWrapper.getApplicationContext().
        		getBean(RepositoryService.class);
    	
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        Process process = bpmnModel.getMainProcess();
        // The element found under the key is cast to UserTask, so the key must name a user task in
        // the main process.
        return (UserTask)process.getFlowElement(taskDefinitionKey);
    }
    
    private static TaskService getTaskService() {
    	
    	return ContextWrapper.getApplicationContext()
    			.getBean(TaskService.class);
    }
}
