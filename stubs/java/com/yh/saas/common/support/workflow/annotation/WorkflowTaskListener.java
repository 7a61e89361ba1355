/* Stand-in for the maker's WorkflowTaskListener annotation (not available here): makes the listener a Spring bean. */
package com.yh.saas.common.support.workflow.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface WorkflowTaskListener {

    String name();

    String group();

}
