/* Stand-in for the maker's LanguageChange entity (not available here): one Chinese and English text pair of a company. */
package com.winsea.svc.base.base.entity;

import lombok.Data;

@Data
public class LanguageChange {

    public enum LanguageStataus { CHINESE, ENGLISH }

    private String compId;

    private String chinese;

    private String english;

    public String getText(LanguageStataus type) {
        return type == LanguageStataus.CHINESE ? chinese : english;
    }

}
