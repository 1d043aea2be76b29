package com.jalroria.aios.service;

import android.os.Bundle;

/**
 * Callback of the store kit's AsynTasks. The Bundle given to done carries "refer" (1 = OK) with
 * "body" (the reply JSON) or "msg" (the error).
 */
public interface AsynTaskListener {
    void progress(Bundle bundle);

    /**
     * Check "refer" before reading "body", since a failed task sets "msg" instead.
     */
    void done(Bundle bundle);
}
