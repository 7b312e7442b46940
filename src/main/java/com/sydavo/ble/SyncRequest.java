package com.sydavo.ble;

/**
 * A sync to run through Framework.startSync: its type and the callback that hears the result.
 */
public final class SyncRequest {
    private final SyncType type;
    private Framework.CompletionCallback callback;

    private SyncRequest(SyncType type) {
        this.type = type;
    }

    public static SyncRequest create(SyncType type) {
        return new SyncRequest(type);
    }

    public void setCallback(Framework.CompletionCallback callback) {
        this.callback = callback;
    }

    public Framework.CompletionCallback getCallback() {
        return callback;
    }

    public SyncType getType() {
        return type;
    }
}
