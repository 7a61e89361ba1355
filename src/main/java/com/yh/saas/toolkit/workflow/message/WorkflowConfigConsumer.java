/*
 * Polls a Redis list for a serialized workflow definition addressed to this service and builds it
 * into the Activiti process engine, one definition per run; only applications whose name contains
 * "service" take part.
 */
package com.yh.saas.toolkit.workflow.message;

import com.alibaba.fastjson.JSONObject;
import com.winsea.svc.base.workflow.entity.Workflow;
import com.yh.saas.toolkit.workflow.activiti.ActivitiWorkflowBuilder;

import java.util.concurrent.TimeUnit;

import org.activiti.engine.ProcessEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class WorkflowConfigConsumer {

    @Value("${spring.application.name}")
    private String applicationName;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private ProcessEngine processEngine;

    @Scheduled(fixedDelay = 5000)
    public void popConfigMessage() {
        if(!applicationName.contains("service")){
            return;
        }
        // Strips the fixed prefix and the "-service" suffix: "order-service" gives "order", so the
        // list key becomes "/topic/order/workflow/build".
        String serviceName = applicationName.replace("winsea-", "").replace("-service", "");
        // Blocks up to five seconds; an empty list leaves workflowStr null, so no workflow is
        // built on this run.
        String workflowStr = redisTemplate.opsForList().rightPop("/topic/" + serviceName + "/workflow/build", 5, TimeUnit.SECONDS);
        Workflow workflow = JSONObject.parseObject(workflowStr, Workflow.class);
        if(null != workflow){
            new ActivitiWorkflowBuilder(workflow).addFlowElement()
                    .addFlowLine()
                    .build(processEngine);
        }
    }

}
