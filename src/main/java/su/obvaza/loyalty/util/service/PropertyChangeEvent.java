/*
 * Immutable record of one change: the key, its value before and its value after.
 * PropertyServiceImplTest expects an empty old value, not null, for a key that had none.
 */
package su.obvaza.loyalty.util.service;

/**
 * Событие изменения значения свойства
 */
public class PropertyChangeEvent {

    private final String propertyName;
    private final String oldValue;
    private final String newValue;

    public PropertyChangeEvent(String propertyName, String oldValue, String newValue) {
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

}
