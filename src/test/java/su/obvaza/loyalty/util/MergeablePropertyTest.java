/*
 * Checks that MergeableProperty keeps keys from all of its sources and that a later source
 * overrides an earlier one.
 */
package su.obvaza.loyalty.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class MergeablePropertyTest {

    @Test
    public void laterPropertiesWin() {
        Properties first = new Properties();
        first.setProperty("a", "1");
        first.setProperty("b", "1");
        Properties second = new Properties();
        second.setProperty("b", "2");

        // List order decides the winner: with first and second swapped, b would read 1.
        MergeableProperty merged = new MergeableProperty(asList(first, second));

        assertEquals("1", merged.getProperty("a"));
        assertEquals("2", merged.getProperty("b"));
    }

}
