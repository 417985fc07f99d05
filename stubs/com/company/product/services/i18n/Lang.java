/*
 * Stand-in for the product's i18n service, which is not part of this library.
 */
package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the texts of the message bundle i18n/messages on the class path.
 */
public class Lang
{
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("i18n/messages");

    /**
     * The key's text with the arguments put in at {0}, {1}...; a key that the bundle lacks comes back as it is.
     */
    public static String get(String key, Object... args)
    {
        if (key == null || !MESSAGES.containsKey(key)) {
            return key;
        }

        return MessageFormat.format(MESSAGES.getString(key), args);
    }
}
