/*
 * Shared constants, so every caller uses the same spelling of these names.
 */
package util;

// Names of the preference files kept per chat.
public class PrefNames {
    public static final String LAST_MESSAGE_PREFS = "lastMessagePrefs";
    public static final String LAST_READ_PREFS = "lastReadPrefs";
}
