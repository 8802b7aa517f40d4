/*
 * Tracks which team chat messages have been read and removes their notifications from the status
 * bar. clear raises a shared watermark to the highest read message id it has seen. It then cancels
 * active notifications on the chat channel whose per-message tag holds an id at or below that
 * value, plus the general tag when asked. tag uses the same watermark to return a per-message tag,
 * the general tag, or null for a message already read.
 */
package com.rennoto.films;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

final class AfChatAlerts {
    /**
     * Highest read id passed to clear so far. It starts at 0 and only grows, so tag refuses any id
     * at or below it.
     */
    private static volatile long clearedThrough;
    static void clear(Context context, String readIdText, boolean includeGeneral) {
        long readId = parseId(readIdText);
        if (readId < 0) return;
        // Math.max keeps the watermark from moving back when an older read id arrives later.
        clearedThrough = Math.max(readId, clearedThrough);
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return;
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                String tag = active.getTag();
                if (tag == null
                        || !TeamPush.CHAT_CHANNEL.equals(active.getNotification().getChannelId())) {
                    continue;
                }
                if ("af-team-chat".equals(tag)) {
                    if (!includeGeneral) continue;
                } else if (tag.startsWith("af-team-chat-")) {
                    long tagId = parseId(tag.substring("af-team-chat-".length()));
                    // A suffix that does not parse gives -1 and is skipped, as are ids newer than
                    // readId. For example, readId 40 cancels af-team-chat-12 but keeps
                    // af-team-chat-41.
                    if (tagId <= 0 || tagId > readId) continue;
                } else {
                    continue;
                }
                manager.cancel(tag, active.getId());
            }
        } catch (RuntimeException ignored) {}
    }
    static long parseId(String id) {
        // Accepts only 1 to 16 ASCII digits, so parseLong never overflows. Null, empty, signed or
        // non-digit text gives -1.
        if (id == null || !id.matches("[0-9]{1,16}")) return -1;
        return Long.parseLong(id);
    }
    static String tag(String id) {
        long messageId = parseId(id);
        if (messageId <= 0) return "af-team-chat";
        // An invalid or zero id falls back to the shared general tag. Null means the id is already
        // covered by clearedThrough, e.g. id 7 after clear with 10.
        return messageId > clearedThrough ? "af-team-chat-" + id : null;
    }
}
