/* Stand-in for Google Play services (com.google.android.gms), which run inside the Play services
 * app that these machines lack; here the services always answer as available. See stubs/ in the
 * README. */
package com.google.android.gms.common.api;

public final class Api {
}
