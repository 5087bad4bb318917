package com.caltevel.nezalab.agakoti

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.domain.model.PlanCatalogue
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan
import com.caltevel.nezalab.agakoti.domain.model.StoreAccount
import com.caltevel.nezalab.agakoti.ui.screens.StoreScreen
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiTheme
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScratchStoreShotTest {
    @Test
    fun shot() {
        val plans = stubs.PayStub.plans.map { ShopPlan(it.id, it.name, it.price, it.trafficGb, it.days, it.planClass, it.devices) }
        val cat = PlanCatalogue(plans, StoreAccount(1, "a@b", "0.00", 0, 0, 2), null)
        for (dialog in listOf(false, true)) {
            val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            act.setContent { AgakotiTheme { StoreScreen(StoreUiState(catalogue = cat, busyShopId = if (dialog) 1 else null, payDialog = dialog, notice = "notice"), 0, false, "0.00", 2, {}, {}, { _, _ -> }, {}, {}) } }
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            val wmg = Class.forName("android.view.WindowManagerGlobal")
            val inst = wmg.getMethod("getInstance").invoke(null)
            val f = wmg.getDeclaredField("mViews"); f.isAccessible = true
            @Suppress("UNCHECKED_CAST") val views = f.get(inst) as List<View>
            val root = act.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            for (v in views) { val loc = IntArray(2); v.getLocationOnScreen(loc); c.save(); c.translate(loc[0].toFloat(), loc[1].toFloat()); v.draw(c); c.restore() }
            File("/tmp/store-shot-$dialog.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            act.finish()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
