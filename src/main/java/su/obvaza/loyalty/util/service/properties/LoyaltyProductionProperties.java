/*
 * Registers the LoyaltyProperties bean preferred for injection by type, backed by
 * loyalty.properties on the classpath.
 */
package su.obvaza.loyalty.util.service.properties;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;

@Service
@PropertySource(value = "classpath:loyalty.properties", ignoreResourceNotFound = true)
@Primary
public class LoyaltyProductionProperties extends LoyaltyProperties {}
