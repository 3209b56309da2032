package su.obvaza.loyalty.util;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Затычка, объединяющая список properties, полученных фреймворком.
 */
public class MergeableProperty extends Properties {
    final private static Logger log = LoggerFactory.getLogger(MergeableProperty.class);

    public MergeableProperty(List<Properties> props) {
        for (final Properties prop : props) {
            // Later list items overwrite earlier ones with the same key; an empty list leaves this
            // empty, and a null list throws.
            putAll(prop);
            // A key present in several items is logged once for each.
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                // значения не пишутся в лог: среди них могут быть пароли
                log.debug("[key = '" + entry.getKey() + "']");
            }
        }
    }
}
