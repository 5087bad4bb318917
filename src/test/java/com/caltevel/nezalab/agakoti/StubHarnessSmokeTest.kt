package com.caltevel.nezalab.agakoti

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiClient
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiException
import com.caltevel.nezalab.agakoti.data.api.AgakotiMaxDevicesException
import com.caltevel.nezalab.agakoti.data.api.AuthDevicePayloadFactory
import com.caltevel.nezalab.agakoti.data.local.SecureSessionStore
import com.caltevel.nezalab.agakoti.service.LatencyTester
import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.AccountStub

@RunWith(AndroidJUnit4::class)
class StubHarnessSmokeTest {
    @Test
    fun passwordSignInThroughTheApiClient() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AccountStub.seedUser("smoke@example.test", "secret123", deviceLimit = 1)
        val api = AgakotiApiClient()
        val payload = AuthDevicePayloadFactory(app).create("smoke@example.test")
        val result = api.login("smoke@example.test", "secret123", payload)
        assertEquals("smoke@example.test", result.userInfo?.email)
        assertEquals(0, result.userInfo?.days)
        val info = api.fetchUserInfo(result.token)
        println("user info: $info")
        val nodes = api.fetchNodes(result.token)
        println("nodes: $nodes")
        assertEquals(3, nodes.nodes.size)
        val node = nodes.nodes.first()
        assertNotNull(LatencyTester().test(node.host, node.port))
        assertEquals(1, api.fetchDevices(result.token).size)
        val limited = runCatching { api.login("smoke@example.test", "secret123", payload + ("identifier" to "other")) }.exceptionOrNull()
        assertTrue(limited is AgakotiMaxDevicesException)
        AccountStub.expireToken(result.token)
        val expired = runCatching { api.fetchNodes(result.token) }.exceptionOrNull()
        assertTrue(expired is AgakotiApiException)
        println("expired: ${expired?.message}")
        val store = SecureSessionStore(app)
        store.save("tok", "smoke@example.test", null)
        assertEquals("tok", SecureSessionStore(app).load()?.token)
    }
}
