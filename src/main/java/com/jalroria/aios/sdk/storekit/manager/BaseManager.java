package com.jalroria.aios.sdk.storekit.manager;

import android.content.Context;

/**
 * Base of the store kit's managers. Nothing sets mContext (CacheManager.init does not keep its
 * argument), so it stays null and CacheManager falls back to its fixed box GUID.
 */
public abstract class BaseManager {
    /**
     * Subclasses read this field directly, so each use needs its own null check.
     */
    protected Context mContext;
}
