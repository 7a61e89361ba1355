package com.yh.saas.toolkit.workflow.config;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 工作流配置：由服务消费者创建流程定义的服务，及各服务所消费的模块
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "workflow")
public class WorkflowProperties {

    /** 服务消费者(服务名) */
    private List<String> consumers;

    /** 服务名 -> 该服务消费的模块名 */
    private Map<String, List<String>> consumerModules;

}
