/* Stand-in for the maker's remote language service (not available here): answers from the seed data. */
package com.winsea.svc.stub;

import com.alipay.sofa.runtime.api.annotation.SofaService;
import com.winsea.svc.base.base.entity.LanguageChange;
import com.winsea.svc.base.base.service.ILanguageChangeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SofaService(interfaceType = ILanguageChangeService.class)
public class LanguageChangeServiceStub implements ILanguageChangeService {

    @Autowired
    private StubSeed seed;

    @Override
    public String findLanguageBySourceType(String compId, LanguageChange.LanguageStataus sourceType, String text, LanguageChange.LanguageStataus targetType) {
        return seed.getLanguages().stream().filter(pair -> pair.getCompId().equals(compId) && pair.getText(sourceType).equals(text))
                .map(pair -> pair.getText(targetType)).findFirst().orElse(null);
    }

}
