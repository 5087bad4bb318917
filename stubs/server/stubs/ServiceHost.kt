// Stand-in for the Android system's part in running started services: Robolectric only records a
// started service's intent, so this hands each recorded intent to the service through Robolectric's
// ServiceController, and destroys a service that stopped itself.
package stubs

import android.app.Application
import android.app.Service
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private var owner: Application? = null
    private val controllers = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Delivers every service intent started since the last call; returns how many it delivered. */
    fun deliver(app: Application = ApplicationProvider.getApplicationContext()): Int {
        if (owner !== app) {
            owner = app
            controllers.clear()
        }
        var delivered = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            val controller = controllers.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            // Flags are always 0 and onStartCommand's result is ignored: no redelivery or restart,
            // unlike Android.
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) controllers.remove(type.name)?.destroy()
            delivered++
        }
        return delivered
    }

    /** The running instance of [type], if it has been started. */
    fun <T : Service> running(type: Class<T>): T? = type.cast(controllers[type.name]?.get())
}
