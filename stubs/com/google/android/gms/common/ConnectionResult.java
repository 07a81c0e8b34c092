// Stand-in for Google Play services' ConnectionResult (the library can't be had here): why a
// GoogleApiClient could not connect. The app reads nothing from it.
package com.google.android.gms.common;

public class ConnectionResult {
}
