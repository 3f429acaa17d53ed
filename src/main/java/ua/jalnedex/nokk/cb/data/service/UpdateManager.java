/*
 * A single eagerly created instance requests the Android application's ApplicationVersion through
 * Resources.RQ with Resources.Id; any Verr failure reaches the caller unchanged.
 */
package ua.jalnedex.nokk.cb.data.service;

import my.Vega.Verr;
import my.pack34.Resources;

import ua.jalnedex.nokk.cb.data.ApplicationVersion;

public class UpdateManager {
    private static final UpdateManager ourInstance = new UpdateManager();

    public static UpdateManager getInstance() {
        return ourInstance;
    }

    private UpdateManager() {
    }

    public ApplicationVersion getAndroidApplicationVersion() throws Verr {
        return Resources.RQ.loadAndroidApplicationVersion(Resources.Id);
    }
}
