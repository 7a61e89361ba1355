/* Stand-in for the maker's language service (not available here): text translations per company. */
package com.winsea.svc.base.base.service;

import com.winsea.svc.base.base.entity.LanguageChange;

public interface ILanguageChangeService {

    /** The text in the target language, or null when the company has no such pair. */
    String findLanguageBySourceType(String compId, LanguageChange.LanguageStataus sourceType, String text, LanguageChange.LanguageStataus targetType);

}
