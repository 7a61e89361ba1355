/*
 * Task helpers: build to-do queries by user and roles, fetch active tasks, resolve the users or
 * roles assigned to a single active task, jump a task to another node through custom engine
 * commands, and keep per-node task variables. setTaskVariable, getTaskVariable and
 * removeTaskVariable name variables "<taskDefinitionKey>-<varName>", and ActivitiCountersignUtils
 * keeps its loop counter through them. The *Local methods use the plain name instead. Engine
 * services are looked up from the Spring application context on every call.
 */
package com.yh.saas.toolkit.workflow.activiti.util;

import com.google.common.collect.Lists;
import com.yh.saas.common.support.util.ContextWrapper;
import com.yh.saas.common.support.util.StringUtils;
import com.yh.saas.toolkit.workflow.activiti.cmd.DeleteTaskCmd;
import com.yh.saas.toolkit.workflow.activiti.cmd.SetFLowNodeAndGoCmd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ManagementService;
import org.activiti.engine.TaskService;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;
import org.activiti.engine.task.TaskQuery;
import org.apache.shiro.util.CollectionUtils;

/**
 * Activiti工作流任务节点工具类
 * 
 */
public class ActivitiTaskUtils {

	/**
	 * <p>私有化构造器，私有化方法都为工具类服务，不容许实例化	
	 */
	private ActivitiTaskUtils() {
		
	}
	
    /**
     * <p>获取待办任务查询器，不确定是否包含会签任务
     * 
     * @param userId
     * @param roles
     * @param workflowIds
     * @return
     */
    public static TaskQuery getTaskQueryByUserAndRoles(String userId, List<String> roles, 
    		List<String> workflowIds) {
    	
    	TaskQuery taskQuery = getBaseTaskQueryByUserAndRoles(userId, roles, workflowIds);
    	
    	// active() excludes suspended tasks, and local variables are loaded so lists can show them
    	// without further calls.
    	return taskQuery.includeTaskLocalVariables() // 定义任务局部变量使能
    			.active();
    }
    
    /**
     * 根据流程Id获取未完成的任务
     * 
     * @param processInstanceId
     * @return
     */
    public static List<Task> getActiveTasks(String processInstanceId) {

        TaskQuery taskQuery = getTaskService()
        		.createTaskQuery()
        		.processInstanceId(processInstanceId)
        		.includeTaskLocalVariables() // 定义任务局部变量使能
                .active();
        
        return taskQuery.list();        
    }
    
    /**
     * <p>获取当前活动单任务，方便简化使用
     * <p>多个活动任务时返回最后一个，没有时返回null
     * 
     * @param processInstanceId
     * @return
     */
    public static Task getActiveTask(String processInstanceId) {
    	
    	List<Task> tasks = getTaskService()
				.createTaskQuery()
				.processInstanceId(processInstanceId)
				.includeTaskLocalVariables() // 定义任务局部变量使能
				.active()
				.list();
    	
    	// No ordering is requested, so the last element is whichever the engine returns last. An
    	// empty result gives null.
    	return !CollectionUtils.isEmpty(tasks) ? tasks.get(tasks.size()-1) : null;
    }
    
    /**
     * 获取流程当前活动任务
     * 
     * @param userId
     * @param roles
     * @param workflowIds
     * @param businessKey
     * @return
     */
    public static Task getActiveTask(String userId, List<String> roles, List<String> workflowIds, String businessKey) {
    	
    	TaskQuery taskQuery = getTaskService()
				.createTaskQuery()
				.processDefinitionKeyIn(workflowIds)
				.processInstanceBusinessKey(businessKey)
				.taskCandidateOrAssigned(userId);
    	
    	if (!CollectionUtils.isEmpty(roles)) {
			taskQuery.taskCandidateGroupIn(roles);
		}
    	
    	// singleResult throws when more than one active task matches, so the business key and keys
    	// should lead to one task.
    	return taskQuery.active().singleResult();
    }
    
    /**
     * <p>获取当前活动节点分配的人员，方便简化使用
     * <p>会签节点返回空链表
     * 
     * @param workflowId
     * @param businessKey
     * @return
     */
    public static List<String> getCurrentSingleActiveTaskUsers(String workflowId, String businessKey) {
    	
    	List<Task> tasks = getTaskService()
    			.createTaskQuery()
    			.processDefinitionKey(workflowId)
                .processInstanceBusinessKey(businessKey)
                .active()
                .list();

    	// Only the first active task is checked and used. No task, or a countersign node, gives an
    	// empty list.
    	if (!CollectionUtils.isEmpty(tasks) && 
    			!ActivitiCountersignUtils.isCountersignTask(tasks.get(0))) {
    		
    		Task task = tasks.get(0);
    		
    		// 按优先级：直接分配关联 > 专项分配 > 流程动态分配，只会有其中一种情况
			List<IdentityLink> identityLinkList = getTaskService()
					.getIdentityLinksForTask(task.getId());
			if (!CollectionUtils.isEmpty(identityLinkList)) {
				List<String> staffIds = identityLinkList.stream()
						.map(IdentityLink::getUserId)
						.collect(Collectors.toList());
				// Group-only links have no user id and are filtered out. If every link is a group
				// link, an empty list comes back instead of falling through to the assignee
				// checks.
				return staffIds.stream().filter(x -> !StringUtils.isEmpty(x)).collect(Collectors.toList());
			}

    		// 说明是专项指派时指派人员
    		if (!StringUtils.isEmpty(task.getAssignee())) {
    			return Lists.newArrayList(task.getAssignee());
    		}
    		
    		UserTask userTask = getUserTask(task.getProcessDefinitionId(), 
    				task.getTaskDefinitionKey());
    		// 说明是流程指派时指派人员
    		if (!StringUtils.isEmpty(userTask.getAssignee())) {
    			// The assignee is taken from the BPMN model, as the task has none.
    			return Lists.newArrayList(userTask.getAssignee());
    		}

    		// 可以指派多人，即候选用户
        	return userTask.getCandidateUsers();
    	}
    	
    	return Lists.newArrayList();
    }
    
    /**
     * <p>获取当前活动节点分配的角色id，方便简化使用
     * <p>防止流程中不设置这两者，此处也不进行判断是否为空
     * 
     * @param workflowId
     * @param businessKey
     * @return
     */
    public static List<String> getCurrentSingleActiveTaskRoles(String workflowId, String businessKey) {
    	
    	List<Task> tasks = getTaskService()
    			.createTaskQuery()
    			.processDefinitionKey(workflowId)
                .processInstanceBusinessKey(businessKey)
                .active()
                .list();

    	if (!CollectionUtils.isEmpty(tasks)
				&& !ActivitiCountersignUtils.isCountersignTask(tasks.get(0))) {

    		Task task = tasks.get(0);

    		// 按优先级：直接分配关联 > 专项分配 > 流程动态分配，只会有其中一种情况
			List<IdentityLink> identityLinkList = getTaskService()
					.getIdentityLinksForTask(task.getId());
			if (!CollectionUtils.isEmpty(identityLinkList)) {
				List<String> roleIds = identityLinkList.stream()
						.map(IdentityLink::getGroupId)
						.collect(Collectors.toList());
				// Links without a group id are dropped. If all links name users, the result is
				// empty and the model's candidate groups are not consulted.
				return roleIds.stream().filter(x -> !StringUtils.isEmpty(x)).collect(Collectors.toList());
			}
    		
    		UserTask userTask = getUserTask(task.getProcessDefinitionId(), 
    				task.getTaskDefinitionKey());
        	return userTask.getCandidateGroups();
    	}
    	
    	return Lists.newArrayList();
    }
    
    /**
     * @param taskId
     * @return
     */
    public static Task getTaskById(String taskId) {
    	
    	TaskQuery taskQuery = getTaskService().createTaskQuery()
    			.taskId(taskId);
    	
    	return taskQuery.singleResult();
    }
    
    /**
     * 任务跳转
     * 
     * @param taskId
     * @param key
     */
    public static void jump(String taskId, String key) {
    	
        // The target key must name a FlowNode in the main process of the current task's
        // definition, because of the cast below.
        Task currentTask = getTaskById(taskId);
        Process process = ActivitiProcessUtils.getMainProcess(currentTask.getProcessDefinitionId());
        FlowNode targetNode = (FlowNode)process.getFlowElement(key);                
        
        //删除当节点中原有人员,取得删除人员时使用的execution id,在后面并行网关重用时要用
        String executionEntityId = getManagementService()
        		.executeCommand(new DeleteTaskCmd(currentTask.getId()));
         //设置节点和并行网关的重用execution,实现自由跳转
        getManagementService().executeCommand(new SetFLowNodeAndGoCmd(targetNode, executionEntityId));
       
    }
    
    /**
     * 获取流程模型的第一个任务活动节点
     * @param processDefinitionId
     * @return
     */
    public static UserTask getFirstUserTask(String processDefinitionId) {
    	
    	Process process = ActivitiProcessUtils.getMainProcess(processDefinitionId);
    	
    	// 根据xml中各节点的顺序获取到第一个活动节点
    	for (FlowElement flowElement : process.getFlowElements()) {
			if (flowElement instanceof UserTask) {
				return (UserTask)flowElement;
			}
		}
    	
    	return null;
    }
    
    /**
     * @param processDefinitionId
     * @param taskDefinitionKey
     * @return
     */
    public static UserTask getUserTask(String processDefinitionId, String taskDefinitionKey) {
    	
    	Process process = ActivitiProcessUtils.getMainProcess(processDefinitionId);
    	return (UserTask)process.getFlowElement(taskDefinitionKey);
    }
    
    /**
     * 有taskId得到对应节点的key,然后有key-varName的形式设置task var
     * 
     * @param taskId
     * @param varName
     * @param varValue
     */
    public static void setTaskVariable(String taskId, String varName, Object varValue) {
        
        // For a task on node "approve" and varName "myLoopCounter", the stored name is
        // "approve-myLoopCounter", which keeps one value per node.
        getTaskService().setVariable(taskId, getTaskById(taskId).getTaskDefinitionKey() + "-" + varName, varValue);
    }
    
    /**
     * 获取当前流程实例任务节点行为者标注的variable
     * @param taskId
     * @param varName
     * @param clazz
     * @return
     */
    public static <T> T getTaskVariable(String taskId, String varName, Class<T> clazz) {
        
        return getTaskService()
        		.getVariable(taskId, getTaskById(taskId).getTaskDefinitionKey() + "-" + varName, clazz);
    }
    
    /**
     * 删除key-varName形式的任务变量，clearAll为true时删除所有节点下的该变量
     * 
     * @param taskId
     * @param varName
     * @param clearAll
     */
    public static void removeTaskVariable(String taskId, String varName, boolean clearAll) {
        
        if (clearAll) {
            List<String> keys = new ArrayList<>();
            // Names are collected first and removed afterwards, and every node's copy of varName
            // is matched.
            for (Map.Entry<String,Object> entry : getTaskService().getVariables(taskId).entrySet()) {
                // Names end in "-" plus varName, so "-myLoopCounter" matches it on any node.
                if (entry.getKey().endsWith("-" + varName)) {
                    keys.add(entry.getKey());
                }
            }
            
            keys.stream().forEach(key -> getTaskService().removeVariable(taskId, key));
        } else {
        	// Without clearAll, only the current node's prefixed variable is removed.
        	getTaskService().removeVariable(taskId, getTaskById(taskId).getTaskDefinitionKey() + "-" + varName);
        }
    }
    
    /**
     * 获取当前流程实例最后创建任务
     * 
     * @param workflowId
     * @param businessKey
     * @return
     */
    public static Task getCreatedLastTask(String workflowId, String businessKey){
    	
        // Tasks come back sorted by create time; nulls are filtered and the list is re-sorted
        // before the newest is taken.
        List<Task> tasks = getTaskService().createTaskQuery()
                .processDefinitionKey(workflowId)
                .processInstanceBusinessKey(businessKey)
                .orderByTaskCreateTime()
                .asc()
                .list();
        
        List<Task> newTasks = new ArrayList<Task>();
        tasks.forEach(t -> {
        	if (null != t) {
        		newTasks.add(t);
        	}
        });
        
        Collections.sort(newTasks, Comparator.comparing(TaskInfo::getCreateTime));
        // At least one task must match, since get(-1) throws on an empty list.
        return newTasks.get(newTasks.size()-1);
    }
    
	/**
	 * @param userId
	 * @param roles
	 * @param workflowIds
	 * @return
	 */
	private static TaskQuery getBaseTaskQueryByUserAndRoles(String userId, List<String> roles, 
			List<String> workflowIds) {
		
		// Base query shared by the to-do query methods; roles add a candidate-group restriction
		// only when the list is non-empty.
		TaskQuery taskQuery = getTaskService().createTaskQuery()
				.processDefinitionKeyIn(workflowIds)
				.taskCandidateOrAssigned(userId);
    	
    	if (!CollectionUtils.isEmpty(roles)) {
			taskQuery.taskCandidateGroupIn(roles);
		}
    	
    	return taskQuery;
	}
	
    /**
     * 设置任务变量
     * @param taskId
     * @param varName
     * @param varValue
     */
    public static void setTaskVariableLocal(String taskId, String varName, Object varValue) {
        
        // The plain name is used with no node prefix, so values written here are not visible to
        // getTaskVariable.
        getTaskService().setVariableLocal(taskId, varName, varValue);
    }
    
    /**
     * 获取Task局部of特定节点变量，例如某一会签节点的通过人数
     * 
     * @param taskId
     * @param varName
     * @return
     */
    public static Object getTaskVariableLocal(String taskId, String varName) {
    	
    	// Reads only the task's own local scope, never the execution's variables.
    	return getTaskService().getVariableLocal(taskId, varName);
    }
    
    private static TaskService getTaskService() {
    	
    	return ContextWrapper.getApplicationContext()
    			.getBean(TaskService.class);
    }
    
    private static ManagementService getManagementService() {
    	
    	return ContextWrapper.getApplicationContext()
    			.getBean(ManagementService.class);
    }

}
