/*
 * Holds process-wide static notification state with no behaviour of its own; every field is one
 * shared mutable collection that all callers read and write directly.
 */
package beltavel.main.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Notification state shared with HandlerForNotif. The friend id is both the key of the per-chat
 * lists and the id of that chat's notification.
 */
public class FcmListenerService {
    /**
     * A set, so adding the same friend id twice keeps only one entry.
     */
    public static Set<Integer> notificationIds = new HashSet<>();
    public static List<String> pendingMessages = new ArrayList<>();
    public static List<String> pendingReplies = new ArrayList<>();
    public static Map<Integer, List<String>> messagesByChat = new HashMap<>();
    public static Map<Integer, List<String>> repliesByChat = new HashMap<>();
}
