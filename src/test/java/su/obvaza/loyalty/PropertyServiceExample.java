/*
 * Runs a host Spring Boot application against the settings module. It loads the profile named by
 * the first argument and prints each change through a listener. It then applies every further
 * key=value argument, saves the profile back and prints the resulting settings and flags.
 */
package su.obvaza.loyalty;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import su.obvaza.loyalty.util.service.PropertyService;

/**
 * A host application's use of the settings module, with MongoDB on localhost:27017.
 * Arguments: profile key=value ...
 */
@SpringBootApplication
public class PropertyServiceExample {

    public static void main(String[] args) {
        // Try-with-resources closes the context, and with it the MongoDB connection, when main
        // returns or throws.
        try (ConfigurableApplicationContext context = SpringApplication.run(PropertyServiceExample.class)) {
            PropertyService service = context.getBean(PropertyService.class);
            // A first argument is required: with no arguments, args[0] throws
            // ArrayIndexOutOfBoundsException.
            service.loadProperties(args[0]);
            service.addPropertyChangeListener(event -> System.out.println("changed " + event.getPropertyName()
                    + ": '" + event.getOldValue() + "' -> '" + event.getNewValue() + "'"));
            for (int i = 1; i < args.length; i++) {
                // The limit of 2 keeps later '=' signs in the value, so "a=b=c" sets key a to
                // "b=c". An argument without '=' yields one element, and pair[1] throws.
                String[] pair = args[i].split("=", 2);
                service.setProperty(pair[0], pair[1]);
            }
            // Saves under the same profile that was loaded, so the changes land where they came
            // from.
            service.saveProperties(args[0]);

            System.out.println("profile " + service.getProfile() + ": " + service.getProperties());
            System.out.println("isUnloadByShops: " + service.isUnloadByShops());
            System.out.println("isBuildSecondTree: " + service.isBuildSecondTree());
            System.out.println("runtimeSoapAuthEnabled: " + service.getRuntimeSoapAuthEnabled());
            System.out.println("compatibility: build number " + service.getCompatibilityBuildNumberCS()
                    + ", build type " + service.getCompatibilityBuildTypeCS()
                    + ", version " + service.getCompatibilityVersionCS());
        }
    }

}
