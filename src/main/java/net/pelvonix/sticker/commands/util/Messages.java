package net.pelvonix.sticker.commands.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This utility class provides access to the internationalized messages bundle.
 */
public class Messages {

    /**
     * The bundle base name, to construct the qualified name from.
     */
    private static final String BUNDLE_NAME = "net.pelvonix.sticker.commands.util.messages";

    /**
     * The wrapped {@link ResourceBundle}.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    /**
     * private constructor, because all methods are static.
     */
    private Messages() {
    }

    /**
     * access an externalized string by its key.
     * 
     * @param key
     *            the key to get the appropriate string for.
     * @return the corresponding string.
     */
    public static String getString(String key) {
        // A missing bundle already fails class initialization; this only handles a missing key.
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // Instead of throwing, a missing key like foo.bar comes back as "!foo.bar!".
            return '!' + key + '!';
        }
    }
}
