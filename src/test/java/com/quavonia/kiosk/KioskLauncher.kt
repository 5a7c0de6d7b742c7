/*
 * Starts the app for a person to look at rather than to check: it asserts nothing, only printing
 * the loaded address and which of three bridge names the WebView registers.
 */
package com.quavonia.kiosk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here, Robolectric, outside the default test run:
 * mvn -q test -Dtest=KioskLauncher -Dkiosk.url=ADDRESS
 * It answers the first-run address dialog with ADDRESS and prints what the WebView loads.
 */
@RunWith(RobolectricTestRunner::class)
class KioskLauncher {
    @Test
    fun start() {
        val activity = launch()
        // Without -Dkiosk.url the answer is blank, which loads nothing.
        answerAddressDialog(System.getProperty("kiosk.url", ""))
        val web = shadowOf(activity.web())
        println("Loaded: ${web.lastLoadedUrl}")
        println("JS bridges: " + listOf("AndroidPrinter", "AndroidPrint", "AndroidScale")
            .filter { web.getJavascriptInterface(it) != null }.joinToString())
    }
}

