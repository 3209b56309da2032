/*
 * Keeps the loyalty settings as one in-memory Properties set, built from injected defaults
 * overlaid with the MongoDB entries of a profile, and writes back values that changed or that the
 * store lacks. The constructor applies the runtime logging level and the SOAP auth flag from
 * LoyaltyProperties, and after injection init loads and then saves the "default" profile.
 * setProperty notifies the registered listeners, while notifyProfileChangeListeners makes each
 * LoyaltyPropertyProfileAware bean rebuild its settings. The nested Config singleton reads startup
 * files from the classpath on its own, apart from Spring.
 */
package su.obvaza.loyalty.util.service.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.SettingsConstant;
import su.obvaza.loyalty.util.dao.PropertyMongoRepository;
import su.obvaza.loyalty.util.domain.Property;
import su.obvaza.loyalty.util.service.PropertyChangeEvent;
import su.obvaza.loyalty.util.service.PropertyChangeListener;
import su.obvaza.loyalty.util.service.PropertyService;
import su.obvaza.loyalty.util.service.properties.LoyaltyProperties;

@Service
public class PropertyServiceImpl implements PropertyService {

    private static final Logger log = LoggerFactory.getLogger(PropertyServiceImpl.class);

    private static final String LOYALTY_CONFIG_FILENAME      = "loyalty.properties";
    /**
     * The dev file is used when running embedded, and it is also the template copied to the
     * external config file.
     */
    private static final String LOYALTY_CONFIG_FILENAME_DEV  = "loyalty-dev.properties";
    public  static final String SPRING_APPLICATION_PROPERTIES= "application.properties";
    public  static final String ABOUT_PROPERTIES             = "about.properties";

    private static final String TRUE_CONST                   = Boolean.TRUE.toString();
    private static final String FALSE_CONST                  = Boolean.FALSE.toString();

    /**
     * Accepted runtime logging levels; "UNDEFINED" passes the check but leaves the logger levels
     * unchanged.
     */
    private static final HashSet<String> LOG_LEVELS = new HashSet<>();

    /**
     * Holds only "true" or "false" once the constructor has run, because the setter normalises any
     * input.
     */
    private String runtimeSoapAuthEnabled;

    static {
        LOG_LEVELS.add("ALL");
        LOG_LEVELS.add("TRACE");
        LOG_LEVELS.add("DEBUG");
        LOG_LEVELS.add("INFO");
        LOG_LEVELS.add("WARN");
        LOG_LEVELS.add("ERROR");
        LOG_LEVELS.add("OFF");
        LOG_LEVELS.add("UNDEFINED");
    }

    /**
     * Live settings that all readers share; loadProperties refills this same object instead of
     * replacing it, so references returned by getProperties stay current.
     */
    private final Properties properties = new Properties();

    /**
     * Profile whose stored entries were last loaded; init loads and saves this initial value.
     */
    private String profile = "default";

    private final String compatibilityBuildNumberCS;
    private final String compatibilityBuildTypeCS;
    private String compatibilityVersionCS;

    /**
     * Insertion-ordered set, so listeners are notified in the order they registered, and a
     * listener added twice is notified once.
     */
    private Collection<PropertyChangeListener> listeners = Collections.synchronizedSet(new LinkedHashSet<>());

    @Autowired
    private PropertyMongoRepository propertyMongoRepository;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Base layer copied into properties on every load, before the stored entries override it.
     */
    @Autowired
    @Qualifier("defaultProperties")
    private Properties defaultDBProperties;

    @Autowired
    private Properties aboutProperties;

    private final LoyaltyProperties loyaltyProperties;

    /**
     * Logging and auth setup run here, before field injection, so they use only LoyaltyProperties;
     * an unknown logging level throws and fails bean creation.
     */
    public PropertyServiceImpl(LoyaltyProperties loyaltyProperties) {
        this.loyaltyProperties = loyaltyProperties;

        initRuntimeLogging(loyaltyProperties.getRuntimeLoggingLevel());
        setRuntimeSoapAuthEnabled(loyaltyProperties.getRuntimeSoapAuthEnabled());

        compatibilityBuildNumberCS = loyaltyProperties.getCompatibilityBuildNumberCS();
        compatibilityBuildTypeCS = loyaltyProperties.getCompatibilityBuildTypeCS();
    }

    @PostConstruct
    private void init() {
        // Loading and then saving the same profile stores each default key the store does not yet
        // hold, so afterwards the store has the full set.
        loadProperties(profile);
        saveProperties(profile);
    }

    /**
     * включена ли авторизация для логина запросов с ПК
     * @return TRUE_CONST/FALSE_CONST (true/false)
     */
    @Override
    public String getRuntimeSoapAuthEnabled() {
        return runtimeSoapAuthEnabled;
    }

    /**
     * устанавливает value авторизации запросов с ПК
     * @param runtimeSoapAuthEnabled значение, переданное в логин запросе
     */
    @Override
    public void setRuntimeSoapAuthEnabled(String runtimeSoapAuthEnabled) {
        // Only the exact, case-sensitive string "true" enables auth; null, "TRUE" or "yes" all
        // store "false".
        if (!TRUE_CONST.equals(runtimeSoapAuthEnabled))
            this.runtimeSoapAuthEnabled = FALSE_CONST;
        else
            this.runtimeSoapAuthEnabled = TRUE_CONST;
    }

    private void initRuntimeLogging(String loggingLevel) {
        // A null level or "UNDEFINED" keeps the levels set by the logging configuration.
        if (loggingLevel != null && !"UNDEFINED".equals(loggingLevel)) {
            if (!LOG_LEVELS.contains(loggingLevel)) {
                throw new IllegalArgumentException("Incorrect runtime logging level '" + loggingLevel + "'. Must be in " + LOG_LEVELS);
            }
            // Only loggers with their own level or appender are changed, and the root is skipped;
            // the other loggers keep inheriting from their nearest configured ancestor.
            for (String loggerName : findNamesOfConfiguredLoggers()) {
                if (!Logger.ROOT_LOGGER_NAME.equals(loggerName)) {
                    ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(loggerName);
                    logger.setLevel(Level.toLevel(loggingLevel));
                }
            }
        }
    }

    private static List<String> findNamesOfConfiguredLoggers() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        List<String> loggerNames = new ArrayList<>();
        for (ch.qos.logback.classic.Logger logger : lc.getLoggerList()) {
            // A logger with neither a level nor an appender only inherits, so it does not count as
            // configured.
            if (logger.getLevel() == null && !hasAppenders(logger)) {
                continue;
            }
            loggerNames.add(logger.getName());
        }
        return loggerNames;
    }

    private static boolean hasAppenders(ch.qos.logback.classic.Logger logger) {
        return logger.iteratorForAppenders().hasNext();
    }

    @Override
    public synchronized void loadProperties(String profile) {
        this.profile = profile;

        // Defaults are copied first so that a stored entry for the profile replaces the default of
        // the same name; for example, defaults {a=1, b=2} and a stored a=3 give a=3, b=2.
        properties.clear();
        properties.putAll(defaultDBProperties);

        List<Property> props = propertyMongoRepository.findByProfile(profile);
        for (Property p : props) {
            properties.setProperty(p.getName(), p.getValue());
        }
    }

    @Override
    public synchronized void saveProperties(String profile) {
        // Works in two passes against the stored entries: stored entries whose in-memory value
        // differs are updated in place, then in-memory keys with no stored entry become new
        // Property objects for this profile. In the load example, setting a to 5 and saving
        // updates the stored a and inserts b=2; left unchanged, a would not be saved at all.
        List<Property> props = propertyMongoRepository.findByProfile(profile);

        List<Property> saved = props.stream().map(property -> map(property, properties)).filter(Objects::nonNull).
                collect(Collectors.toList());

        saved.addAll(properties.entrySet().stream().map(entry -> map(entry, props, profile)).filter(Objects::nonNull).
                collect(Collectors.toList()));

        // Only changed or new entries are saved; a stored entry whose key is absent in memory is
        // left as it is.
        propertyMongoRepository.save(saved);
    }

    /**
     * Returns the stored entry carrying its new value, or null when the key is absent in memory or
     * its value is unchanged; the caller drops the nulls.
     */
    private static Property map(Property property, Properties properties) {
        Optional<String> valueOpt = Optional.ofNullable(properties.getProperty(property.getName()));

        if (valueOpt.isPresent() && !valueOpt.get().equals(property.getValue())) {
            property.setValue(valueOpt.get());
            return property;
        }

        return null;
    }

    /**
     * Returns a new entry only when no stored entry has this key; both the key and the value are
     * cast to String.
     */
    private static Property map(Map.Entry<Object, Object> entry, List<Property> props, String profile) {
        if (props.stream().noneMatch(p -> p.getName().equals(entry.getKey()))) {
            return new Property(profile, (String) entry.getKey(), (String) entry.getValue());
        }

        return null;
    }

    @Override
    public void notifyProfileChangeListeners() {
        // Casts the context to AbstractApplicationContext to reach its bean factory, then calls
        // resetProfile again on each LoyaltyPropertyProfileAware bean, the same method their
        // postConstruct ran when they were created.
        ConfigurableListableBeanFactory clbf = ((AbstractApplicationContext) applicationContext).getBeanFactory();
        for(Map.Entry<String, LoyaltyPropertyProfileAware> bean: clbf.getBeansOfType(LoyaltyPropertyProfileAware.class).entrySet()){
            bean.getValue().resetProfile();
            log.debug("bean {} configuration is reset.", bean.getKey());
        }
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        // Properties.setProperty returns the previous value, or null for a new key, which
        // listeners then receive as the old value "".
        Object previousValue = properties.setProperty(key, value);
        // Listeners run synchronously under this object's lock, so reads and writes on the service
        // wait until every listener returns.
        firePropertyChangeEvent(key, nullSafeObjectToString(previousValue), value);
        return previousValue;
    }

    @Override
    public synchronized String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getProfile() {
        return profile;
    }

    @Override
    public Properties getProperties() {
        // Returns the live object rather than a copy, so changes made through it reach readers
        // without any listener being notified.
        return properties;
    }

    /**
     * Startup configuration read once from classpath files, reachable as a static singleton before
     * and outside the Spring context.
     */
    public static class Config {

        private static final Logger log = LoggerFactory.getLogger(Config.class);

        /**
         * Created when the class initialises; an IOException during load is only logged and leaves
         * profiles null.
         */
        public static final Config INSTANCE = new Config();

        private Map<String, String> properties = new ConcurrentHashMap<>();
        private String[] profiles;

        private Config() {
            try {
                load();
            } catch (IOException e) {
                log.error("Unable to initialize preconfiguration", e);
            }
        }

        private void load() throws IOException {
            // The stream is not read here, so it is closed at once. The call still seeds
            // cp/loyalty.properties.
            try (InputStream loyaltyPropertiesFile = initLoyaltyProperties()) {
            }

            // application.properties is added first and addProperties never overwrites a key, so
            // its value wins over about.properties when both define the same key.
            addProperties(properties, "/" + SPRING_APPLICATION_PROPERTIES);
            addProperties(properties, "/" + ABOUT_PROPERTIES);

            // A comma-separated list whose items are trimmed: "dev, mongo" gives ["dev", "mongo"].
            profiles = properties.get("spring.profiles.active").split(",");
            for (int i = 0; i < profiles.length; i++) {
                profiles[i] = profiles[i].trim();
            }
        }

        private static InputStream initLoyaltyProperties() throws IOException {
            InputStream loyaltyPropertiesFile;
            String catalinaBase = System.getProperty("catalina.base");
            // Without catalina.base the app counts as running embedded and uses the dev file from
            // the classpath.
            if(catalinaBase == null || StringUtils.isEmpty(catalinaBase)) { // точно в embedded-tomcat
                log.debug("Start in embeded tomcat");
                loyaltyPropertiesFile = Config.class.getResourceAsStream("/" + LOYALTY_CONFIG_FILENAME_DEV);
            } else {
                log.debug("Start in tomcat");
                // Inside the container, a loyalty.properties on the classpath takes precedence
                // over the external file.
                InputStream cpProdConfig = Config.class.getResourceAsStream("/" + LOYALTY_CONFIG_FILENAME);
                if(cpProdConfig != null) {
                    loyaltyPropertiesFile = cpProdConfig;
                } else {
                    //в каталине, но в jar-файле нет конфигов
                    String prodConfigPath = catalinaBase + File.separator + "cp" + File.separator + LOYALTY_CONFIG_FILENAME;
                    // Otherwise the external file catalina.base/cp/loyalty.properties is used; it
                    // is created on the first start as a copy of the classpath dev file and then
                    // kept, so later edits to it survive restarts.
                    File prodConfig = new File(prodConfigPath);
                    // Creates the cp directory when it is missing, so the copy below can write the
                    // file.
                    prodConfig.getParentFile().mkdirs();

                    if(!prodConfig.exists()) {
                        log.debug("Copy prod loyalty config: {}", prodConfigPath);
                        PropertyServiceImpl.copyStream(Config.class.getResourceAsStream("/" + LOYALTY_CONFIG_FILENAME_DEV),
                                new FileOutputStream(prodConfig));
                    } else {
                        log.debug("Loyalty config exists: {}. Use it.", prodConfig.getParentFile());
                    }

                    loyaltyPropertiesFile = new FileInputStream(prodConfig);
                }
            }
            // The caller owns the returned stream and has to close it.
            return loyaltyPropertiesFile;
        }

        /**
         * Adds each key from the named classpath resource only when it is absent, so files added
         * earlier take precedence.
         */
        private static void addProperties(Map<String, String> properties, String fileName) throws IOException {
            Properties springProperties = new Properties();
            try (InputStream inputStream = Config.class.getResourceAsStream(fileName)) {
                springProperties.load(inputStream);
            }

            for (Map.Entry<Object, Object> prop : springProperties.entrySet()) {
                if (!properties.containsKey(prop.getKey())) {
                    properties.put((String) prop.getKey(), (String) prop.getValue());
                }
            }
        }

        public String[] getProfiles() {
            return profiles;
        }

        public String getProperty(String key) {
            return properties.get(key);
        }

    }

    /**
     * Returns the static singleton, which every instance shares, as does code that uses
     * Config.INSTANCE directly.
     */
    public Config getConfigInstance(){
        return PropertyServiceImpl.Config.INSTANCE;
    }

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        int n = 0;
        byte[] buff = new byte[1024];
        // Reads 1 KB chunks until read returns -1; a read of 0 bytes writes nothing and the loop
        // continues, and both streams are closed at the end.
        while(n >= 0) {
            n = is.read(buff);
            if(n > 0) {
                os.write(buff, 0, n);
            }
        }
        is.close();
        os.close();
    }

    @Override
    public String getCompatibilityBuildNumberCS() {
        // A null or empty value from LoyaltyProperties falls back to the same key in
        // about.properties.
        if(StringUtils.isEmpty(compatibilityBuildNumberCS)) {
            log.debug("compatibility.build_number.cs not found in loyalty.properties");
            return aboutProperties.getProperty("compatibility.build_number.cs");
        } else {
            return compatibilityBuildNumberCS;
        }
    }

    @Override
    public String getCompatibilityBuildTypeCS() {
        if(StringUtils.isEmpty(compatibilityBuildTypeCS)) {
            log.debug("compatibility.build_type.cs not found in loyalty.properties");
            return aboutProperties.getProperty("compatibility.build_type.cs");
        } else {
            return compatibilityBuildTypeCS;
        }
    }

    @Override
    public String getCompatibilityVersionCS() {
        // Same fallback to about.properties when compatibilityVersionCS is null or empty.
        if (StringUtils.isEmpty(compatibilityVersionCS)) {
            log.debug("compatibility.version.cs not found in loyalty.properties");
            return aboutProperties.getProperty("compatibility.version.cs");
        } else {
            return compatibilityVersionCS;
        }
    }

    @Override
    public boolean isUnloadByShops() {
        // parseBoolean is true only for "true" in any letter case; a missing key gives false.
        return Boolean.parseBoolean(getProperty(SettingsConstant.UNLOAD_BY_SHOPS));
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Each listener receives the same event object in registration order; an exception thrown by
     * one listener propagates and skips the listeners after it.
     */
    public synchronized void firePropertyChangeEvent(String propertyName, String oldValue, String newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(propertyName, oldValue, newValue);
        for (PropertyChangeListener listener : listeners) {
            listener.changeProperty(event);
        }
    }

    private String nullSafeObjectToString(Object object) {
        // Turns null into "", so listeners always get a non-null old value.
        if (object == null) {
            return "";
        }
        return object.toString();
    }

    @Override
    public boolean isBuildSecondTree() {
        // A missing value or anything other than "true" in any case returns false, which selects
        // the first scenario.
        return Boolean.parseBoolean(getProperty("scheme.seconddiscount"));
    }

    @Override
    public boolean isCampaignCodeTypeLong () {
        // Read from LoyaltyProperties on each call rather than from the reloadable properties, so
        // loadProperties has no effect on it.
        return loyaltyProperties.isCampaignCodeTypeIsLong();
    }

}
