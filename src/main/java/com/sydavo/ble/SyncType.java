package com.sydavo.ble;

/**
 * Kinds of sync a SyncRequest asks for. A full sync replaces every stored credential.
 */
public enum SyncType {
    TRSyncTypeFull
}
