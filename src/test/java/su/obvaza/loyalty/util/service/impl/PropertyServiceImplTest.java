/*
 * Integration tests of PropertyService against the in-memory MongoDB that LoyaltyTestConfiguration
 * starts. The Spring test runner shares one context across these methods, so registered listeners,
 * stored documents and the current profile carry over between tests. Each test therefore uses its
 * own keys and profile names.
 */
package su.obvaza.loyalty.util.service.impl;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.BeforeSaveEvent;
import org.springframework.stereotype.Component;
import org.springframework.test.context.junit4.SpringRunner;

import su.obvaza.LoyaltyTestConfiguration;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.dao.PropertyMongoRepository;
import su.obvaza.loyalty.util.domain.Property;
import su.obvaza.loyalty.util.service.PropertyChangeListener;
import su.obvaza.loyalty.util.service.PropertyService;
import su.obvaza.loyalty.util.service.properties.LoyaltyProductionProperties;
import su.obvaza.loyalty.util.service.properties.LoyaltyProperties;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = LoyaltyTestConfiguration.class)
public class PropertyServiceImplTest {

    /**
     * A caller's bean whose settings are rebuilt on reload. Declared prototype, which the test
     * scope resolver turns into a singleton.
     */
    @Component
    @Scope("prototype")
    public static class ResetCounter extends LoyaltyPropertyProfileAware {
        /**
         * Counts calls to resetProfile. The notify test expects 1 right after creation, so a reset
         * already happens when the bean is built.
         */
        public int resets;

        @Override
        public void resetProfile() {
            resets++;
        }
    }

    /**
     * Names of the properties written to MongoDB.
     */
    @Component
    public static class SavedNames extends AbstractMongoEventListener<Property> {
        /**
         * Filled in save order by every Property write, including those made at startup. The save
         * test clears it before counting.
         */
        public final List<String> names = new ArrayList<>();

        @Override
        public void onBeforeSave(BeforeSaveEvent<Property> event) {
            names.add(event.getSource().getName());
        }
    }

    @Autowired
    private PropertyService service;

    @Autowired
    private PropertyMongoRepository repository;

    @Autowired
    private ConfigurableApplicationContext context;

    /**
     * The qualifier is needed because the context holds two Properties beans, aboutProperties and
     * defaultProperties.
     */
    @Autowired
    @Qualifier("defaultProperties")
    private Properties defaultProperties;

    @Test
    public void startStoresEveryDefaultKeyUnderTheDefaultProfile() {
        // The test default.properties files together hold exactly these two keys, and startup
        // stores them under the profile "default".
        assertEquals(new HashSet<>(asList("unloadDiscountByShops", "scheme.seconddiscount")),
                repository.findByProfile("default").stream().map(Property::getName).collect(toSet()));
    }

    @Test
    public void unknownRuntimeLoggingLevelFailsStartup() {
        try {
            // Starts a second, separate application. fail throws an AssertionError, which is not a
            // RuntimeException, so a successful start is not swallowed by the catch.
            new SpringApplicationBuilder(LoyaltyTestConfiguration.class).run("--runtime.logging.level=LOUD");
            fail("started");
        } catch (RuntimeException e) {
            // Startup wraps the failure in bean-creation exceptions, so only the innermost cause
            // is checked.
            assertTrue(NestedExceptionUtils.getMostSpecificCause(e) instanceof IllegalArgumentException);
        }
    }

    @Test
    public void setPropertyTellsEachListenerOnceInOrder() {
        List<String> told = new ArrayList<>();
        // The old value is quoted so that an empty string shows as ''.
        PropertyChangeListener first = e -> told.add("first " + e.getPropertyName() + " '" + e.getOldValue() + "' " + e.getNewValue());
        service.addPropertyChangeListener(first);
        // Registering the same listener twice still yields one call per change, as the expected
        // list at 417 shows.
        service.addPropertyChangeListener(first);
        service.addPropertyChangeListener(e -> told.add("second " + e.getNewValue()));

        // setProperty returns the previous value, null for a new key, while the listener is given
        // an empty old value.
        assertNull(service.setProperty("test.change", "1"));
        assertEquals("1", service.setProperty("test.change", "2"));
        assertEquals(asList("first test.change '' 1", "second 1", "first test.change '1' 2", "second 2"), told);
        assertEquals("2", service.getProperty("test.change"));
    }

    @Test
    public void listenerThatThrowsStopsLaterOnesAndReachesTheCaller() {
        List<String> told = new ArrayList<>();
        // Throws only for its own key. Since listeners stay registered in the shared context, this
        // keeps it from breaking setProperty in other tests.
        service.addPropertyChangeListener(e -> {
            if ("test.throw".equals(e.getPropertyName())) {
                throw new IllegalStateException("refused");
            }
        });
        service.addPropertyChangeListener(e -> told.add(e.getPropertyName()));
        try {
            service.setProperty("test.throw", "1");
            fail("not thrown");
        } catch (IllegalStateException expected) {
            // The exception reaches the caller unchanged, and the listener registered after the
            // throwing one is never called.
            assertFalse(told.contains("test.throw"));
        }
    }

    @Test
    public void saveUpdatesChangedValuesInsertsNewKeysAndLeavesTheRest() {
        repository.save(asList(new Property("save", "kept", "1"), new Property("save", "changed", "1"),
                new Property("save", "dropped", "1")));
        service.loadProperties("save");
        service.setProperty("changed", "2");
        service.setProperty("added", "3");
        service.getProperties().remove("dropped");
        SavedNames saved = context.getBean(SavedNames.class);
        saved.names.clear();

        service.saveProperties("save");

        // Expected writes: changed and added, plus the two default keys that profile "save" lacked
        // in the store. Unchanged kept is not rewritten, and a size of 4 rules out any double
        // write.
        assertEquals(new HashSet<>(asList("changed", "added", "unloadDiscountByShops", "scheme.seconddiscount")),
                new HashSet<>(saved.names));
        assertEquals(4, saved.names.size());
        Map<String, String> stored = repository.findByProfile("save").stream()
                .collect(toMap(Property::getName, Property::getValue));
        assertEquals("1", stored.get("kept"));
        assertEquals("2", stored.get("changed"));
        assertEquals("3", stored.get("added"));
        assertEquals("1", stored.get("dropped"));
    }

    @Test
    public void loadOverlaysStoredValuesOnDefaultsAndDropsThePreviousProfile() {
        repository.save(asList(new Property("load1", "scheme.seconddiscount", "true"), new Property("load1", "only.load1", "x")));
        service.loadProperties("load1");
        assertEquals("load1", service.getProfile());
        assertEquals("true", service.getProperty("scheme.seconddiscount"));
        // Not stored for load1, so the value comes from the defaults.
        assertEquals("false", service.getProperty("unloadDiscountByShops"));
        assertEquals("x", service.getProperty("only.load1"));

        service.loadProperties("load2");
        // load2 has no stored documents, so nothing from load1 survives and only the defaults
        // remain.
        assertEquals(defaultProperties, service.getProperties());
    }

    @Test
    public void notifyResetsEveryProfileAwareBeanThatResetOnCreation() {
        // ResetCounter is declared prototype, so without the test scope resolver each getBean
        // would create and reset a new instance.
        ResetCounter counter = context.getBean(ResetCounter.class);
        assertEquals(1, counter.resets);
        // One notification means exactly one more reset: 1 becomes 2.
        service.notifyProfileChangeListeners();
        assertEquals(2, counter.resets);
    }

    @Test
    public void scanWithTheTestScopeResolverMakesAPrototypeASingleton() {
        assertSame(context.getBean(ResetCounter.class), context.getBean(ResetCounter.class));
    }

    @Test
    public void soapAuthFlagKeepsOnlyTrueOrFalse() {
        // With no setting given, the @Value default in LoyaltyProperties makes it "false".
        assertEquals("false", service.getRuntimeSoapAuthEnabled());
        service.setRuntimeSoapAuthEnabled("true");
        assertEquals("true", service.getRuntimeSoapAuthEnabled());
        service.setRuntimeSoapAuthEnabled("TRUE");
        // The check is case-sensitive: "TRUE" is not kept and the flag reads "false".
        assertEquals("false", service.getRuntimeSoapAuthEnabled());
    }

    @Test
    public void loyaltyPropertiesGiveSoapFlagCompatibilityAndCampaignCodeTypeElseAboutProperties() {
        assertEquals("1", service.getCompatibilityBuildNumberCS());
        assertEquals("release", service.getCompatibilityBuildTypeCS());
        // LoyaltyProperties has no version field, so the version always comes from
        // about.properties.
        assertEquals("1.0", service.getCompatibilityVersionCS());
        assertFalse(service.isCampaignCodeTypeLong());

        // Command-line arguments outrank the property files. This context is closed at the end of
        // the try block, apart from the shared one.
        try (ConfigurableApplicationContext given = new SpringApplicationBuilder(LoyaltyTestConfiguration.class).run(
                "--runtime.soap.auth.enabled=true", "--compatibility.build_number.cs=77",
                "--compatibility.build_type.cs=beta", "--campaign.code.type.is.long=true")) {
            PropertyService configured = given.getBean(PropertyService.class);
            assertEquals("true", configured.getRuntimeSoapAuthEnabled());
            assertEquals("77", configured.getCompatibilityBuildNumberCS());
            assertEquals("beta", configured.getCompatibilityBuildTypeCS());
            assertEquals("1.0", configured.getCompatibilityVersionCS());
            assertTrue(configured.isCampaignCodeTypeLong());
        }
    }

    @Test
    public void flagsFollowTheirKeys() {
        // Profile "flags" has nothing stored, so both flags start from the defaults.
        service.loadProperties("flags");
        assertFalse(service.isUnloadByShops());
        assertFalse(service.isBuildSecondTree());
        service.setProperty("unloadDiscountByShops", "true");
        // Unlike the SOAP flag, upper case is accepted here: isBuildSecondTree reads "TRUE" as
        // true.
        service.setProperty("scheme.seconddiscount", "TRUE");
        assertTrue(service.isUnloadByShops());
        assertTrue(service.isBuildSecondTree());
    }

    @Test
    public void productionLoyaltyPropertiesAreInjectedAndTheDevFileIsRead() {
        // LoyaltyProperties is abstract. The bean that fills its fields is the
        // LoyaltyProductionProperties subclass.
        assertTrue(context.getBean(LoyaltyProperties.class) instanceof LoyaltyProductionProperties);
        // The key is visible only if the file that the subclass names was added to the
        // environment.
        assertTrue(context.getEnvironment().containsProperty("campaign.code.type.is.long"));
    }

    @Test
    public void repositoryFindsAndDeletesByProfile() {
        repository.save(asList(new Property("repo1", "a", "1"), new Property("repo2", "a", "2")));
        // Deletion is limited to one profile: repo2's document with the same key survives.
        repository.deleteByProfile("repo1");
        assertTrue(repository.findByProfile("repo1").isEmpty());
        assertEquals("2", repository.findByProfile("repo2").get(0).getValue());
    }

}
