package su.obvaza.loyalty.util;

import java.io.Serializable;

import javax.annotation.PostConstruct;

/**
 * Базовый класс для bean-ов, использующих настройки, изменяемые по ReloadConfiguration,
 * в случае изменений по ReloadConfiguration, настройки из бина разрушаются и конструируются заново.
 */
public abstract class LoyaltyPropertyProfileAware implements Serializable {

    /**
     * Переинициализация свойств бина
     */
    public abstract void resetProfile();

    /**
     * Инициализация свойств бина
     */
    @PostConstruct
    public void postConstruct() {
        // Uses the same reset as a profile reload, so first start and later reloads build the
        // settings the same way.
        resetProfile();
    }

}
