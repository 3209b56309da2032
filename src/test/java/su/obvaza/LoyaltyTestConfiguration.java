package su.obvaza;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import su.obvaza.loyalty.util.LoyaltyTestScopeMetadataResolver;

/**
 * The tests' context: the module's own scan, with MongoDB replaced by mongo-java-server on a free
 * port. Spring initializes this class while it enhances it, before any bean reads the URI. It stands
 * outside su.obvaza.loyalty, so that the example's scan does not take it in.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = "su.obvaza.loyalty.util", scopeResolver = LoyaltyTestScopeMetadataResolver.class)
public class LoyaltyTestConfiguration {

    static {
        int port = new MongoServer(new MemoryBackend()).bind().getPort();
        System.setProperty("spring.data.mongodb.uri", "mongodb://localhost:" + port + "/loyalty");
    }

}
