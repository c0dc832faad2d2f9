package com.zenrilor.smsforwarder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.Security

class StoreTest : AppTest() {
    @Test
    fun whatTheScreenWritesIsReadBackByANewStore() {
        allow()
        val screen = launch()
        views(screen).step2NotNow.performClick()
        assertTrue(Store(app).smsSkipped)
        assertEquals("Step 3 of 4", views(screen).setupStepLabel.text.toString())
    }

    @Test
    fun aPhoneThatCannotOpenSecureStorageToastsAndFinishes() {
        Security.removeProvider("AndroidKeyStore")
        val screen = launch()
        assertEquals("This phone could not open secure storage.", toast())
        assertTrue(screen.get().isFinishing)
    }
}
