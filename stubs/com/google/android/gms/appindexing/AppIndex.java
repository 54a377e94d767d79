// Stand-in for Google Play services' AppIndex: no registry here serves the app-indexing library,
// and the Play services host is not rebuilt. Starting and ending an action only logs it.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    /**
     * A String here, where the real AppIndex.API is an Api object.
     */
    public static final String API = "AppIndex.API";
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start " + action.name + " " + action.appUri);
        }

        public void end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end " + action.name + " " + action.appUri);
        }
    }
}
