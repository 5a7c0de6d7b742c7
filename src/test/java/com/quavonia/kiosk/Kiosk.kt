package com.quavonia.kiosk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the launcher activity as Android does: through the manifest's MAIN / LAUNCHER entry. */
fun launch(savedUrl: String? = null): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    if (savedUrl != null) {
        app.getSharedPreferences("quavonia_kiosk", Context.MODE_PRIVATE).edit().putString("url", savedUrl).commit()
    }
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(type, intent).setup().get() as MainActivity
}

fun MainActivity.web(): WebView = findViewById(R.id.webView)

/** Answers the activity's last permission request on the system's permission screen. */
fun Activity.answerPermission(granted: Boolean) {
    val screen = shadowOf(this).nextStartedActivityForResult.intent
    check(screen.action == PackageManager.ACTION_REQUEST_PERMISSIONS) { "no permission asked: $screen" }
    val names = shadowOf(this).lastRequestedPermission.requestedPermissions
    if (granted) shadowOf(application).grantPermissions(*names)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(this).receiveResult(screen, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
}

/** Runs the main looper until the WebView has evaluated a script that holds [part]. */
fun WebView.awaitJs(part: String, seconds: Long = 5): String {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(this).lastEvaluatedJavascript
        if (js != null && part in js) return js
        check(System.currentTimeMillis() < end) { "no script with $part; last: $js" }
        Thread.sleep(10)
    }
}
