/*
 * Maps one MongoDB document. The id stays null in the constructor, so the store assigns one on the
 * first save, and afterwards only the value can change.
 */
package su.obvaza.loyalty.util.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One stored setting: the value of a key under a profile.
 */
@Document
public class Property {

    @Id
    private String id;

    private String profile;
    private String name;
    private String value;

    public Property(String profile, String name, String value) {
        this.profile = profile;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
