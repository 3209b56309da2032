package su.obvaza.loyalty.util.service.properties;

import org.springframework.beans.factory.annotation.Value;

/**
 * Settings of the loyalty service, read from the property file that the subclass names.
 * An empty compatibility value makes PropertyServiceImpl fall back to about.properties.
 */
public abstract class LoyaltyProperties {

    @Value("${runtime.logging.level:UNDEFINED}")
    private String runtimeLoggingLevel;

    @Value("${runtime.soap.auth.enabled:false}")
    private String runtimeSoapAuthEnabled;

    @Value("${compatibility.build_number.cs:}")
    private String compatibilityBuildNumberCS;

    @Value("${compatibility.build_type.cs:}")
    private String compatibilityBuildTypeCS;

    @Value("${campaign.code.type.is.long:false}")
    private boolean campaignCodeTypeIsLong;

    public String getRuntimeLoggingLevel() {
        return runtimeLoggingLevel;
    }

    public String getRuntimeSoapAuthEnabled() {
        return runtimeSoapAuthEnabled;
    }

    public String getCompatibilityBuildNumberCS() {
        return compatibilityBuildNumberCS;
    }

    public String getCompatibilityBuildTypeCS() {
        return compatibilityBuildTypeCS;
    }

    public boolean isCampaignCodeTypeIsLong() {
        return campaignCodeTypeIsLong;
    }

}
