// Stand-in for Google Play services' Api (the library can't be had here): names a service a
// GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api {
    final String systemService;

    /** systemService: the Context system service that backs this API. */
    public Api(String systemService) {
        this.systemService = systemService;
    }
}
