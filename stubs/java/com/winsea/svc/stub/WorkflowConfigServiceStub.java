/*
 * Stand-in for the maker's remote workflow config service (not available here): keeps workflow
 * records in memory, as copies, the way a remote call would.
 */
package com.winsea.svc.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.workflow.configservice.IWorkflowConfigService;
import com.winsea.svc.base.workflow.entity.Workflow;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = IWorkflowConfigService.class)
public class WorkflowConfigServiceStub implements IWorkflowConfigService {

    private final Map<String, Workflow> workflows = Collections.synchronizedMap(new LinkedHashMap<>());

    @Autowired
    private WorkflowStepConfigServiceStub stepConfigService;

    @Autowired
    private WorkflowListenerConfigServiceStub listenerConfigService;

    @Override
    public boolean insert(Workflow workflow) {
        workflows.put(workflow.getId(), copy(workflow));
        return true;
    }

    /** Writes only the fields that are set, as MyBatis-Plus 2.3 updates by id by default. */
    @Override
    public boolean updateById(Workflow workflow) {
        return null != workflows.computeIfPresent(workflow.getId(), (id, old) -> {
            JSONObject merged = JSON.parseObject(JSON.toJSONString(old));
            merged.putAll(JSON.parseObject(JSON.toJSONString(workflow)));
            return merged.toJavaObject(Workflow.class);
        });
    }

    @Override
    public Workflow selectById(Serializable id) {
        return copy(workflows.get(String.valueOf(id)));
    }

    @Override
    public Workflow getWorkflowDetail(String workflowId) {
        Workflow workflow = selectById(workflowId);
        if (null != workflow) {
            workflow.setSteps(stepConfigService.getDetailByWorkflowId(workflowId));
            workflow.setListeners(listenerConfigService.findByFlowId(workflowId));
        }
        return workflow;
    }

    @Override
    public List<Workflow> getWorkflowDefinitions(String businessCode, String compId) {
        return find(businessCode, compId, false);
    }

    @Override
    public Workflow findLatestWorkflowByBusinessCode(String businessCode, String compId, List<String> roleIds) {
        return getLatestWorkflowByBusinessCodeAndCompId(businessCode, compId);
    }

    @Override
    public Workflow getLatestWorkflowByBusinessCodeAndCompId(String businessCode, String compId) {
        return find(businessCode, compId, true).stream().reduce((first, second) -> second).orElse(null);
    }

    @Override
    public List<Workflow> findWorkflowsByBusinessCode(String businessCode, String compId, List<String> roleIds) {
        return find(businessCode, compId, false);
    }

    /** Records of the business code and company in the order they were inserted, optionally latest only. */
    private List<Workflow> find(String businessCode, String compId, boolean latestOnly) {
        return workflows.values().stream()
                .filter(workflow -> businessCode.equals(workflow.getBusinessCode()) && Objects.equals(compId, workflow.getCompId()))
                .filter(workflow -> !latestOnly || Integer.valueOf(1).equals(workflow.getLatest()))
                .map(this::copy).collect(Collectors.toList());
    }

    private Workflow copy(Workflow workflow) {
        return null == workflow ? null : JSON.parseObject(JSON.toJSONString(workflow), Workflow.class);
    }

}
