/*
 * Handles the allow button of a geolocation prompt. It answers the WebView's pending callback for
 * the stored origin with allow set to true and retain set to true, so the grant is kept beyond the
 * current page.
 */
package edu.cyralin.mobile;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

class AllowGeolocationListener implements DialogInterface.OnClickListener {
    final ChromeClient owner;
    final GeolocationPermissions.Callback callback;
    final String origin;

    AllowGeolocationListener(ChromeClient owner, GeolocationPermissions.Callback callback, String origin) {
        this.owner = owner;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.invoke(origin, true, true);
    }
}
