package su.obvaza.loyalty.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Scope;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.BeforeSaveEvent;
import org.springframework.stereotype.Component;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import su.obvaza.loyalty.util.domain.Property;

/**
 * The tests' context: the module's own scan, with MongoDB replaced by mongo-java-server on a free
 * port. Spring initializes this class while it enhances it, before any bean reads the URI.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = "su.obvaza.loyalty.util", scopeResolver = LoyaltyTestScopeMetadataResolver.class)
public class LoyaltyTestConfiguration {

    static {
        int port = new MongoServer(new MemoryBackend()).bind().getPort();
        System.setProperty("spring.data.mongodb.uri", "mongodb://localhost:" + port + "/loyalty");
    }

    /**
     * A caller's bean whose settings are rebuilt on reload. Declared prototype, which the test
     * scope resolver turns into a singleton.
     */
    @Component
    @Scope("prototype")
    public static class ResetCounter extends LoyaltyPropertyProfileAware {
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
        public final List<String> names = new ArrayList<>();

        @Override
        public void onBeforeSave(BeforeSaveEvent<Property> event) {
            names.add(event.getSource().getName());
        }
    }

}
