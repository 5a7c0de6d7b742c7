/*
 * Checks MainActivity's kiosk behaviour through the launcher and the WebView's chrome client: the
 * first-run address dialog and saved address, file uploads with a camera choice, the page's camera
 * permission, popup windows and the back button. Each test plays both the page and Android,
 * answering system screens with answerPermission and Robolectric's receiveResult. The activity,
 * WebView and chrome client are built lazily, so the first test can launch with nothing saved
 * while the others get an activity with the shop address stored.
 */
package com.quavonia.kiosk

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = kioskPrefs()

    /**
     * In a fresh test nothing is stored, so the first-run dialog shows; returns what the WebView
     * then loaded, or null.
     */
    private fun answerAddress(text: String): String? {
        val activity = launch()
        answerAddressDialog(text)
        return shadowOf(activity.web()).lastLoadedUrl
    }

    @Test
    fun firstLaunchAsksForTheAddressAndLaterLaunchesLoadIt() {
        // A blank answer is refused: nothing loads and nothing is saved.
        assertNull(answerAddress("   "))
        assertNull(prefs.getString("url", null))

        // The answer is trimmed before it is saved and loaded.
        assertEquals("https://shop.test/", answerAddress(" https://shop.test/ "))
        assertEquals("https://shop.test/", prefs.getString("url", null))

        val shown = ShadowDialog.getShownDialogs().size
        assertEquals("https://shop.test/", shadowOf(launch().web()).lastLoadedUrl)
        // The third launch finds the saved address and shows no new dialog, so the count of shown
        // dialogs is unchanged.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    /**
     * Lazy so only tests touching these fields launch here; built eagerly, this launch would save
     * the address before the first test could see a first run.
     */
    private val activity by lazy { launch("https://shop.test/") }
    private val web by lazy { activity.web() }
    private val chrome by lazy { shadowOf(web).webChromeClient }

    /**
     * The smallest FileChooserParams for one image pick; the activity wraps createIntent's intent
     * in its chooser, as checked below.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** Robolectric has no WebView provider: this one reads a picker's result as the host's does. */
    private fun hostWebViewProvider() {
        fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): Any =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args) }
        // FileChooserParams.parseResult goes through the provider's Statics; this one takes
        // args[0] as the result code and args[1] as the Intent, returning the intent's data as a
        // one-item array on RESULT_OK and null otherwise.
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { _, args ->
            (args!![1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        // Every other provider method returns null.
        val provider = proxy(WebViewFactoryProvider::class.java) { name, _ -> statics.takeIf { name == "getStatics" } }
        // Filling WebViewFactory's cached provider field makes later provider lookups return this
        // proxy.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    }

    @Test
    fun fileUploadOffersTheCameraAndHandsThePageTheFile() {
        hostWebViewProvider()
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>?> { picked = it }
        fun choose(): Intent {
            chrome.onShowFileChooser(web, callback, Params())
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        chrome.onShowFileChooser(web, callback, Params())
        // The first chooser asks for CAMERA before showing anything.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        activity.answerPermission(true)
        // Only after the grant does the chooser start.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picture = Uri.parse("content://docs/picture.jpg")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picture))
        assertArrayEquals(arrayOf(picture), picked)

        val second = Uri.parse("content://docs/second.jpg")
        val several = Intent().apply { clipData = ClipData.newRawUri(null, picture).apply { addItem(ClipData.Item(second)) } }
        // This result holds only clip data, which the proxy ignores, so getting both items back
        // shows the activity reads the clip items itself; choose() skips the permission step
        // because CAMERA is granted now.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, several)
        assertArrayEquals(arrayOf(picture, second), picked)

        val withCamera = choose()
        // The camera is offered as the chooser's first extra choice.
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photoUri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo target is a content URI under the app's own FileProvider authority.
        assertEquals("com.quavonia.kiosk.fileprovider", photoUri.authority)
        // The test writes the photo to the cache folder camera under the URI's last path segment,
        // as a camera app would, then answers with no intent at all.
        File(File(activity.cacheDir, "camera"), photoUri.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(withCamera, Activity.RESULT_OK, null)
        // The page gets the URI the activity gave the camera, though the result carried nothing.
        assertArrayEquals(arrayOf(photoUri), picked)

        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        // A cancel reaches the page's callback as null, so its upload is still answered.
        assertNull(picked)
    }

    /**
     * Records what the chrome client does with a page's request, so tests can check grant and
     * deny.
     */
    private class Request(vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://shop.test/")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun thePageGetsTheCameraOnlyWhenAndroidGrantsIt() {
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val other = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE).also { chrome.onPermissionRequest(it) }
        // A request for anything but video is denied at once, without asking Android.
        assertTrue(other.denied)

        val refused = Request(video).also { chrome.onPermissionRequest(it) }
        activity.answerPermission(false)
        assertTrue(refused.denied)
        assertNull(refused.granted)

        val allowed = Request(video).also { chrome.onPermissionRequest(it) }
        // The request waits, neither granted nor denied, until Android answers.
        assertNull(allowed.granted)
        activity.answerPermission(true)
        assertArrayEquals(arrayOf(video), allowed.granted)

        val again = Request(video).also { chrome.onPermissionRequest(it) }
        // Once CAMERA is granted, later video requests are granted at once with no new permission
        // screen.
        assertArrayEquals(arrayOf(video), again.granted)
    }

    @Test
    fun popupsOpenInADialogWithThePrintBridgeAndClose() {
        fun open(): Pair<WebView, android.app.Dialog> {
            val transport = web.WebViewTransport()
            // onCreateWindow must return true and hand its new WebView back through the transport
            // in the message.
            assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            // Idling lets work posted to the main looper, such as delivering the transport
            // message, run before the popup is read.
            shadowOf(Looper.getMainLooper()).idle()
            val popup = transport.webView
            assertNotNull(shadowOf(popup).getJavascriptInterface("AndroidPrint"))
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            // The popup is the dialog's whole content.
            assertSame(dialog.window!!.decorView, popup.rootView)
            return popup to dialog
        }
        val (_, first) = open()
        val (second, dialog) = open()
        // Opening a second popup dismisses the first one's dialog.
        assertFalse(first.isShowing)
        chrome.onCloseWindow(second)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backGoesBackInThePageAndNeverClosesTheKiosk() {
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // With history, back goes back in the page and leaves the task in front.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        // With no history, back only moves the task behind, so the kiosk activity keeps running
        // instead of finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }
}
