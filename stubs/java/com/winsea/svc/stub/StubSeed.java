/*
 * Stand-in data for the maker's base services (not available here): companies, staff, roles,
 * staff-role and staff-vessel links, language pairs and notice business constants, read at start
 * from stub-seed.json.
 */
package com.winsea.svc.stub;

import com.alibaba.fastjson.JSON;
import com.winsea.svc.base.base.entity.CommonCompany;
import com.winsea.svc.base.base.entity.CommonFlowBusinessTable;
import com.winsea.svc.base.base.entity.CommonRole;
import com.winsea.svc.base.base.entity.CommonStaff;
import com.winsea.svc.base.base.entity.CommonStaffRole;
import com.winsea.svc.base.base.entity.CommonStaffVessel;
import com.winsea.svc.base.base.entity.LanguageChange;
import com.winsea.svc.notice.entity.NoticeBusinessConstantInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Data
@Component
public class StubSeed {

    private List<CommonCompany> companies;

    private List<CommonStaff> staff;

    private List<CommonRole> roles;

    private List<CommonStaffRole> staffRoles;

    private List<CommonStaffVessel> staffVessels;

    private List<LanguageChange> languages;

    private List<NoticeBusinessConstantInfo> businessConstants;

    private List<CommonFlowBusinessTable> flowBusinessTables;

    @PostConstruct
    public void load() throws IOException {
        try (InputStream in = new ClassPathResource("stub-seed.json").getInputStream()) {
            BeanUtils.copyProperties(JSON.parseObject(in, StandardCharsets.UTF_8, StubSeed.class), this);
        }
    }

}
