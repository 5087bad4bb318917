/*
 * Checks that ids from R resolve in the Robolectric application: the app name's entry name and
 * text, the logo and launcher drawables, and the Theme.Agakoti style, which must also be the theme
 * the application is declared with.
 */
package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun committedIdsResolveToTheirResources() {
        assertEquals("app_name", app.resources.getResourceEntryName(R.string.app_name))
        assertEquals("Agakoti", app.getString(R.string.app_name))
        assertNotNull(app.getDrawable(R.drawable.logo))
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher))
        assertEquals("Theme.Agakoti", app.resources.getResourceEntryName(R.style.Theme_Agakoti))
        assertEquals(R.style.Theme_Agakoti, app.applicationInfo.theme)
    }
}
