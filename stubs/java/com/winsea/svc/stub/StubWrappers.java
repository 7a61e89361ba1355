/*
 * Part of the stand-ins for the maker's services (not available here): applies the "column = value"
 * and "column IN (...)" conditions of a MyBatis-Plus wrapper to in-memory records.
 */
package com.winsea.svc.stub;

import com.baomidou.mybatisplus.mapper.Wrapper;
import com.winsea.svc.base.base.util.ObjectUtils;
import com.yh.saas.common.support.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class StubWrappers {

    private static final Pattern CONDITION = Pattern.compile("(\\w+) (?:=|IN) \\(?((?:#\\{ew\\.paramNameValuePairs\\.\\w+\\},?)+)\\)?");

    private static final Pattern PARAM = Pattern.compile("paramNameValuePairs\\.(\\w+)");

    private StubWrappers() {
    }

    static <T> List<T> filter(List<T> records, Wrapper<?> wrapper) {
        List<T> result = new ArrayList<>(records);
        // Conditions other than = and IN, and any ORDER BY, are skipped here, unlike MyBatis-Plus
        // on a database, which applies the whole SQL segment.
        Matcher condition = CONDITION.matcher(wrapper.getSqlSegment());
        while (condition.find()) {
            String field = StringUtils.underlineToCamel(condition.group(1));
            List<String> values = new ArrayList<>();
            Matcher param = PARAM.matcher(condition.group(2));
            while (param.find()) {
                values.add(String.valueOf(wrapper.getParamNameValuePairs().get(param.group(1))));
            }
            result = result.stream().filter(record -> values.contains(String.valueOf(ObjectUtils.getFieldValue(record, field)))).collect(Collectors.toList());
        }
        return result;
    }

}
