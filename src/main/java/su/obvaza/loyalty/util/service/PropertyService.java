package su.obvaza.loyalty.util.service;

import java.util.Properties;

public interface PropertyService {

    /**
     * Returns the previous value, or null when the key was absent.
     */
    Object setProperty(String key, String value);
    String getProperty(String key);
    String getProfile();
    Properties getProperties();
    /**
     * loadProperties replaces the in-memory set for a profile, and saveProperties writes that set
     * to storage under the given profile.
     */
    void saveProperties(String profile);
    void loadProperties(String profile);
    void notifyProfileChangeListeners();
    String getRuntimeSoapAuthEnabled();
    void setRuntimeSoapAuthEnabled(String runtimeSoapAuthEnabled);
    String getCompatibilityBuildNumberCS();
    String getCompatibilityBuildTypeCS();
    String getCompatibilityVersionCS();
    boolean isUnloadByShops();

    /**
     * Добавляет слушатель на события изменения значений свойства
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     *
     * @return признак строения вторичных скидок по 1му или второму сценарий. True по второму
     */
    boolean isBuildSecondTree();

    /**
     *
     * @return признак того, что код кампании имеет тип long
     */
    boolean isCampaignCodeTypeLong();

}
