/*
 * Builds the two Properties beans that PropertyServiceImpl reads. about.properties is loaded on
 * its own, while the defaults come from every default.properties the classpath holds, wrapped in a
 * MergeableProperty.
 */
package su.obvaza.loyalty.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;

import su.obvaza.loyalty.util.service.impl.PropertyServiceImpl;

/**
 * The Properties beans that PropertyServiceImpl reads: about.properties, and the defaults of the
 * stored settings merged from every default.properties on the classpath, later ones winning.
 */
@Configuration
public class PropertyConfiguration {

    @Bean
    public Properties aboutProperties() throws IOException {
        // If about.properties is not on the classpath, loading throws an IOException, so creating
        // this bean, and with it the context, fails.
        return PropertiesLoaderUtils.loadProperties(new ClassPathResource(PropertyServiceImpl.ABOUT_PROPERTIES));
    }

    @Bean
    public Properties defaultProperties() throws IOException {
        List<Properties> props = new ArrayList<>();
        // The classpath*: prefix makes the resolver return a match from each classpath root, not
        // just the first one. The list keeps the resolver's order, and that order decides which
        // value wins.
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:default.properties")) {
            props.add(PropertiesLoaderUtils.loadProperties(resource));
        }
        return new MergeableProperty(props);
    }

}
