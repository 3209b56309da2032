/*
 * Makes every scanned bean definition a singleton with no scoped proxy, whatever scope its class
 * declares, so each such bean is one shared instance per container.
 */
package su.obvaza.loyalty.util;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.ScopeMetadata;
import org.springframework.context.annotation.ScopeMetadataResolver;
import org.springframework.context.annotation.ScopedProxyMode;

public class LoyaltyTestScopeMetadataResolver implements ScopeMetadataResolver {

    @Override
    public ScopeMetadata resolveScopeMetadata(BeanDefinition definition) {
        ScopeMetadata metadata = new ScopeMetadata();
        metadata.setScopedProxyMode(ScopedProxyMode.NO);
        metadata.setScopeName(ConfigurableBeanFactory.SCOPE_SINGLETON);
        return metadata;
    }

}
