// Stand-in for Google Play services' app-indexing Action: no registry here serves the
// app-indexing library. It holds what MainActivity gives newAction.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    final String name;
    final Uri appUri;

    private Action(String name, Uri appUri) {
        this.name = name;
        this.appUri = appUri;
    }

    /**
     * Ignores type and webUrl; the real newAction keeps both.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(name, appUri);
    }
}
