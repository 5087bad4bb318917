// Stands in for the device around the app under Robolectric: starts the network stand-ins and the AndroidKeyStore stand-in before the app runs.
package stubs

import android.app.Application

/** Set as the test application in src/test/resources/robolectric.properties. */
class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StubServer.start()
    }
}
