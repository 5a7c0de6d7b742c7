/*
 * Helpers shared by the Robolectric tests: they start the app as the launcher does, optionally
 * with a shop address already saved, and act for the user on the first-run address dialog and on
 * Android's permission screen. Work posted to the main looper runs only when the test thread idles
 * it, so the helpers that touch the UI idle it before returning, and awaitJs keeps idling until
 * the WebView has run the expected script.
 */
package com.quavonia.kiosk

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's stored settings, where it keeps the shop's address under "url". */
fun kioskPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("quavonia_kiosk", Context.MODE_PRIVATE)

/** Starts the launcher activity as Android does: through the manifest's MAIN / LAUNCHER entry. */
fun launch(savedUrl: String? = null): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // commit writes before the activity starts and reads the address; a null leaves what is
    // stored, so later launches in one test see earlier answers.
    if (savedUrl != null) kioskPrefs().edit().putString("url", savedUrl).commit()
    // Fails here if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup() takes the activity through create, start and resume, so the dialog or first load has
    // happened on return; the cast fails if the launcher names another class.
    return Robolectric.buildActivity(type, intent).setup().get() as MainActivity
}

/** Types [address] into the shown first-run address dialog and taps its button. */
fun answerAddressDialog(address: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    check(dialog.isShowing) { "no address dialog" }
    // Depth-first search returning the first EditText found, so the dialog's single text field
    // gets the address.
    fun find(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    find(dialog.window!!.decorView)!!.setText(address)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs what the click posted, such as saving and loading the address, before the caller checks
    // it.
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.web(): WebView = findViewById(R.id.webView)

/** Answers the activity's last permission request on the system's permission screen. */
fun Activity.answerPermission(granted: Boolean) {
    // nextStartedActivityForResult takes the intent off Robolectric's queue, so each answer needs
    // its own request.
    val screen = shadowOf(this).nextStartedActivityForResult.intent
    check(screen.action == PackageManager.ACTION_REQUEST_PERMISSIONS) { "no permission asked: $screen" }
    val names = shadowOf(this).lastRequestedPermission.requestedPermissions
    // Granting app-wide before delivering the result lets later permission checks see it; a
    // refusal grants nothing.
    if (granted) shadowOf(application).grantPermissions(*names)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // One result per requested name, all with the same outcome.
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
        // Matches only the last evaluated script; a matching script replaced by another before the
        // next poll is missed.
        if (js != null && part in js) return js
        // Past the deadline this throws IllegalStateException naming the last script seen.
        check(System.currentTimeMillis() < end) { "no script with $part; last: $js" }
        Thread.sleep(10)
    }
}
