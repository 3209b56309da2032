package su.obvaza.loyalty.util.service;

/**
 * Invoked synchronously; an exception thrown here stops the remaining listeners.
 */
@FunctionalInterface
public interface PropertyChangeListener {

    /**
     * Должен быть вызван при изменении значении свойства
     */
    void changeProperty(PropertyChangeEvent event);

}
