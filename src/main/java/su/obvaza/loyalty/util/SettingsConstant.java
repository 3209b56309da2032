/*
 * Holds shared setting keys, such as the key read by PropertyServiceImpl.isUnloadByShops.
 */
package su.obvaza.loyalty.util;

public abstract class SettingsConstant {

    public static final String UNLOAD_BY_SHOPS = "unloadDiscountByShops";

}
