/*
 * Result callback; the tests join its three strings with spaces to compare them.
 */
package com.dorlavia.plugin.common;

/**
 * Receives each API result as type (e.g. CACHE_GET), code ("success" or "fail") and message.
 */
public interface OnSendMessageListener {
    void onSendMessage(String type, String code, String message);
}
