/*
 * Sends the app's bindService and unbindService calls to AppHost. Dropping a connection there is
 * what lets settle() destroy a service that nothing binds any more.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the host: every bindService and unbindService of the app goes to AppHost, which creates
 * the bound service when it is first needed and knows who binds each one, so it can destroy a
 * service that nothing binds any more. Registered for every run in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BoundServices extends ShadowContextImpl {
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // The flags are ignored, and the result is always true.
        return AppHost.bind(intent, connection);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        AppHost.connections.remove(connection);
    }
}
