package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SupportDbgTest {
    @Test
    fun dbg() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val file = File(app.filesDir, "picks/a.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        println("DBG uri=$uri type=" + app.contentResolver.getType(uri))
        println("DBG open=" + runCatching { app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size } })
    }
}
