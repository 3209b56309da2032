/*
 * Registers a LoyaltyProperties service bean and adds loyalty-dev.properties from the classpath to
 * the Spring environment.
 */
package su.obvaza.loyalty.util.service.properties;

import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;

@Service
@PropertySource("classpath:loyalty-dev.properties")
public class LoyaltyDevProperties extends LoyaltyProperties {}
