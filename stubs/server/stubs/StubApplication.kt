// Stands in for the device around the app under Robolectric: starts the network stand-ins and the AndroidKeyStore stand-in before the app runs.
package stubs

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/** Set as the test application in src/test/resources/robolectric.properties. */
class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A new process on a device: the shared view-model factory would otherwise keep the
        // previous test's Application (and so its stored session).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        StubServer.start()
    }
}
