// Stand-in for Play services (not served by any registry): only the constant that GcmUtils reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
