/*
 * Boots the Spring application, scanning both package roots for components, turning on scheduled
 * tasks and leaving out Activiti's security auto-configuration by class name.
 */
package com.yh.saas.toolkit.workflow;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 工作流工具包启动类：扫描工具包及 stubs/ 中的替身服务
 */
@EnableScheduling
@SpringBootApplication(scanBasePackages = {"com.yh.saas", "com.winsea.svc"}, excludeName = "org.activiti.spring.boot.SecurityAutoConfiguration")
public class WorkflowToolkitApplication {

    public static void main(String[] args) {
        SpringApplication.run(WorkflowToolkitApplication.class, args);
    }

}
