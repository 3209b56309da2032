/*
 * Tests Config, which reads profiles and properties from classpath files. When catalina.base is
 * set, construction copies loyalty-dev.properties to cp/loyalty.properties only if that file does
 * not exist yet, and it must leave no .properties file open.
 */
package su.obvaza.loyalty.util.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import su.obvaza.loyalty.util.service.impl.PropertyServiceImpl.Config;

public class ConfigTest {

    @Rule
    public TemporaryFolder catalinaBase = new TemporaryFolder();

    @Test
    public void readsProfilesAndPropertiesOfApplicationAndAboutFiles() {
        // Config.INSTANCE is built from the test classpath, whose files name exactly one profile,
        // dev.
        assertArrayEquals(new String[] {"dev"}, Config.INSTANCE.getProfiles());
        assertEquals("1.0", Config.INSTANCE.getProperty("compatibility.version.cs"));
    }

    @Test
    public void underCatalinaSeedsCpLoyaltyPropertiesOnceAndKeepsIt() throws Exception {
        // The constructor is private. Reflection lets each newInstance run the whole setup again,
        // apart from the shared INSTANCE.
        Constructor<Config> constructor = Config.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Path seeded = catalinaBase.getRoot().toPath().resolve("cp").resolve("loyalty.properties");
        // Set before construction because Config reads it while being built. It is cleared in
        // finally so that later tests see no catalina.base.
        System.setProperty("catalina.base", catalinaBase.getRoot().getPath());
        try {
            constructor.newInstance();
            assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/loyalty-dev.properties").toURI())),
                    Files.readAllBytes(seeded));

            // Overwrites the seeded copy, so the second construction can show that it does not
            // reseed an existing file.
            Files.write(seeded, "edited".getBytes());
            constructor.newInstance();
            assertEquals("edited", new String(Files.readAllBytes(seeded)));

            // Every file that Config reads is closed again, the seeded one and the classpath ones.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                // Each entry under /proc/self/fd is a link to a descriptor this JVM holds open
                // (Linux-specific). Its canonical path is the file it points to.
                assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().endsWith(".properties"));
            }
        } finally {
            System.clearProperty("catalina.base");
        }
    }

}
