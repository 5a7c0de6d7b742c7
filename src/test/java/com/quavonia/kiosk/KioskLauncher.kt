package com.quavonia.kiosk

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findEditText().setText(System.getProperty("kiosk.url", ""))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val web = shadowOf(activity.web())
        println("Loaded: ${web.lastLoadedUrl}")
        println("JS bridges: " + listOf("AndroidPrinter", "AndroidPrint", "AndroidScale")
            .filter { web.getJavascriptInterface(it) != null }.joinToString())
    }
}

fun AlertDialog.findEditText(): EditText {
    fun find(v: android.view.View): EditText? = v as? EditText
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window!!.decorView)!!
}
