/*
 * Hosts a web client in a full-screen WebView that keeps the screen on, and links the page to
 * device features: file picking with an optional camera shot, camera access for page media, popup
 * windows shown as dialogs, and JavaScript bridges for a system print dialog, a Bluetooth printer
 * and a scale. onCreate configures the view, registers the activity-result launchers, attaches the
 * bridges, then loads the saved start address or asks for one. Requests that must wait for a
 * permission or chooser result are parked in nullable fields. The matching launcher's result
 * handler then uses each one and clears it. Only one popup dialog exists at a time.
 */
package com.quavonia.kiosk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

/**
 * Taktyk Android — WebView-обёртка для web-клиента.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The preferences file and key hold the start address the user confirmed; DEFAULT_URL is only
     * the text prefilled in the prompt.
     */
    companion object {
        private const val DEFAULT_URL = "https://kiosk.example/index.html"
        private const val PREFS = "quavonia_kiosk"
        private const val KEY_URL = "url"
    }

    /**
     * Assigned in onCreate before any setup helper runs, since all of them use it.
     */
    private lateinit var webView: WebView

    /**
     * The page's pending file-chooser callback; each stored callback is answered once, with URIs
     * or null, and then cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Path of the temp file made for the latest chooser; read when the chooser result carries no
     * data, which is the case when the camera wrote straight to that file.
     */
    private var cameraPhotoPath: String? = null

    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Both this request and pendingFileChooserIntent wait on the same camera permission launcher,
     * and its result handler settles both.
     */
    private var pendingWebPermission: PermissionRequest? = null
    private var pendingFileChooserIntent: Intent? = null
    private lateinit var bluetoothPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Single slot: a second Bluetooth request made before the first result arrives replaces the
     * earlier callback.
     */
    private var pendingBtPermissionCallback: ((Boolean) -> Unit)? = null

    // Диалог для popup-окон
    private var popupDialog: Dialog? = null

    /**
     * Launchers are registered here because AndroidX requires registerForActivityResult to be
     * called before the activity is started.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // DevTools для отладки (chrome://inspect)
        WebView.setWebContentsDebuggingEnabled(true)

        webView = findViewById(R.id.webView)
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        // Touching the view gives it focus so page inputs receive keys, and lifting the finger
        // schedules an IME rebind; returning false lets the WebView still handle the touch.
        webView.setOnTouchListener { v, ev ->
            if (!v.hasFocus()) v.requestFocus()
            if (ev.action == MotionEvent.ACTION_UP) rebindIme(v)
            false
        }

        setupWebView()
        setupFileChooserLauncher()
        setupCameraPermissionLauncher()
        setupBluetoothPermissionLauncher()
        setupBackButton()

        // JS-мост для Bluetooth-принтера
        webView.addJavascriptInterface(
            BluetoothPrinterBridge(this, webView, ::requestBluetoothPermission),
            "AndroidPrinter"
        )

        // JS-мост для печати через системную службу Android (PrintManager)
        attachPrintBridge(webView)

        // JS-мост для весов
        webView.addJavascriptInterface(ScaleBridge(this, webView), "AndroidScale")

        // Null means the address prompt is showing; its button loads the page later.
        val url = loadOrAskUrl()
        if (url != null) webView.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
            // Маркер приложения в User-Agent
            userAgentString = "$userAgentString QuavoNiaKioskAndroid/1.0"
            // Разрешить открытие popup-окон
            setSupportMultipleWindows(true)
            // Together with multiple-window support, this sends window.open calls to
            // onCreateWindow below instead of loading them in the current view.
            javaScriptCanOpenWindowsAutomatically = true
        }

        // A plain WebViewClient keeps link navigation inside this WebView rather than passing it
        // to another app.
        webView.webViewClient = object : WebViewClient() {}

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                wv: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A callback still pending from an earlier chooser is answered with null before it
                // is replaced, so it is never left unanswered.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                // Null when the temp file or its content URI can't be made; the camera entry is
                // then left out of the chooser.
                val photoUri = createCameraPhotoUri()

                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                }

                // The page's accept types become the main intent, and the camera capture is added
                // as an extra initial choice.
                val input = fileChooserParams.createIntent()
                val chooser = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, input)
                    putExtra(Intent.EXTRA_TITLE, "Выберите или снимите фото")
                    if (photoUri != null) {
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                    }
                }

                // Camera permission is asked only when the camera entry is offered; the parked
                // chooser is launched from the permission result whether or not access was
                // granted.
                if (photoUri != null && !hasCameraPermission()) {
                    pendingFileChooserIntent = chooser
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                } else {
                    fileChooserLauncher.launch(chooser)
                }
                // True tells WebView that the callback will be answered later by the launcher's
                // result handler.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Only requests made up of video capture alone go further; for example, camera
                    // plus microphone is denied as a whole.
                    val wantsCamera = request.resources.contains(
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    )
                    val onlyCamera = request.resources.all {
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    }
                    if (wantsCamera && onlyCamera) {
                        if (hasCameraPermission()) {
                            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        } else {
                            // Answered by the camera permission launcher once the user responds.
                            pendingWebPermission = request
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    } else {
                        request.deny()
                    }
                }
            }

            // Any earlier popup is dismissed first, and its dismiss listener destroys that
            // WebView, so a new window.open replaces the open popup.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // Закрываем предыдущее окно, если есть
                popupDialog?.dismiss()

                // The popup gets its own basic settings but reuses this chrome client, so its file
                // choosers, permission requests and nested windows go through the same handlers.
                val popup = WebView(this@MainActivity)
                popup.settings.javaScriptEnabled = true
                popup.settings.domStorageEnabled = true
                popup.settings.databaseEnabled = true
                // touch/focus настройки для popup
                popup.isFocusable = true
                popup.isFocusableInTouchMode = true
                popup.setOnTouchListener { v, _ ->
                    if (!v.hasFocus()) v.requestFocus()
                    false
                }
                popup.webViewClient = object : WebViewClient() {}
                popup.webChromeClient = this

                // JS-мост для печати и внутри popup
                this@MainActivity.attachPrintBridge(popup)

                // A full-screen, title-less dialog hosts the popup; back or cancel dismisses it
                // through the listener below.
                val dialog = Dialog(this@MainActivity, android.R.style.Theme_Black_NoTitleBar)
                dialog.setContentView(popup)
                dialog.setCancelable(true)
                dialog.window?.let { w ->
                    w.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    )
                    // FLAG_NOT_FOCUSABLE — окно диалога может получать фокус ввода
                    // FLAG_ALT_FOCUSABLE_IM — клавиатура привязывается к окну диалога
                    w.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    )
                }
                // The identity check keeps a newer dialog's reference when an older dialog's
                // dismissal runs after it has been replaced.
                dialog.setOnDismissListener {
                    popup.destroy()
                    if (popupDialog == dialog) popupDialog = null
                    // Возвращаем фокус обратно в основное окно
                    webView.requestFocus()
                }
                // Снимаем фокус с главного WebView
                webView.clearFocus()
                // The dialog is shown before focus is requested, since its window must be attached
                // to take focus.
                dialog.show()
                popupDialog = dialog

                // Передаём фокус окну диалога и popup-WebView
                dialog.window?.decorView?.requestFocus()
                popup.requestFocus()

                popup.webViewClient = object : WebViewClient() {}
                // OnTouch — перепривязываем ввод через rebindIme для popup
                popup.setOnTouchListener { v, ev ->
                    if (!v.hasFocus()) v.requestFocus()
                    // This listener replaces the one set before showing and adds the same delayed
                    // IME rebind on finger lift that the main view uses.
                    if (ev.action == MotionEvent.ACTION_UP) rebindIme(v)
                    false
                }

                // The transport hands the new WebView back to the opening page; sending the
                // message completes the window creation, and true confirms it.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = popup
                resultMsg.sendToTarget()
                return true
            }

            // Called when the popup page closes itself; dismissing runs the listener that destroys
            // the popup and refocuses the main view.
            override fun onCloseWindow(window: WebView) {
                popupDialog?.dismiss()
                popupDialog = null
            }
        }
    }

    // Если клавиатура не принимает ввод, InputMethodManager.restartInput
    // заново привязывает её к текущей view.
    private fun rebindIme(v: android.view.View) {
        // After a 350 ms delay the keyboard connection is restarted, but only when no view is
        // currently accepting text.
        v.postDelayed({
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            if (!imm.isAcceptingText) {
                imm.restartInput(v)
            }
        }, 350L)
    }

    /**
     * Runtime check of the CAMERA permission through ContextCompat.
     */
    private fun hasCameraPermission(): Boolean {
        return androidx.core.content.ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each call creates a new empty .jpg under cacheDir/camera, records its path and returns a
     * FileProvider content URI; any exception yields null.
     */
    private fun createCameraPhotoUri(): Uri? {
        return try {
            val dir = File(cacheDir, "camera").apply { mkdirs() }
            val file = File.createTempFile("invoice_", ".jpg", dir)
            cameraPhotoPath = file.absolutePath
            FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The chooser result resolves in a set order: a single data URI via parseResult, then multiple
     * clipData URIs, then the camera file. For example, a camera shot returns OK with no data, and
     * a 120000-byte file gives one URI, while a zero-length file gives null.
     */
    private fun setupFileChooserLauncher() {
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val cb = filePathCallback ?: return@registerForActivityResult
            // Cleared before answering so the next chooser starts from an empty slot.
            filePathCallback = null

            if (result.resultCode != RESULT_OK) {
                cb.onReceiveValue(null)
                return@registerForActivityResult
            }

            val data = result.data
            val clip = data?.clipData
            val uris = if (data?.dataString != null) {
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
            } else if (clip != null) {
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            } else {
                val path = cameraPhotoPath
                if (path != null && File(path).exists() && File(path).length() > 0) {
                    val photoUri = FileProvider.getUriForFile(
                        this, "$packageName.fileprovider", File(path)
                    )
                    arrayOf(photoUri)
                } else {
                    null
                }
            }
            cb.onReceiveValue(uris)
        }
    }

    /**
     * One camera permission result settles both waiting cases: a parked page media request gets a
     * grant or a deny, and a parked chooser is launched. Both fields are then cleared.
     */
    private fun setupCameraPermissionLauncher() {
        cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            pendingWebPermission?.let { req ->
                try {
                    // Exceptions from grant or deny are ignored here.
                    if (granted) req.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    else req.deny()
                } catch (_: Exception) {}
            }
            pendingWebPermission = null

            pendingFileChooserIntent?.let { fileChooserLauncher.launch(it) }
            pendingFileChooserIntent = null
        }
    }

    /**
     * The callback is taken and cleared before it is invoked, so a callback that asks again can
     * park a new one.
     */
    private fun setupBluetoothPermissionLauncher() {
        bluetoothPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            val cb = pendingBtPermissionCallback
            pendingBtPermissionCallback = null
            cb?.invoke(granted)
        }
    }

    /** Запросить разрешение BLUETOOTH_CONNECT (Android 12+), затем вызвать callback */
    private fun requestBluetoothPermission(cb: (Boolean) -> Unit) {
        // Below Android 12 no runtime request is made, and the callback runs right away with true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            cb(true)
            return
        }
        pendingBtPermissionCallback = cb
        bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }

    /** JS-мост, открывающий системный диалог печати Android */
    private fun attachPrintBridge(target: WebView) {
        // Exposed as AndroidPrint on both the main view and popups, so each prints its own current
        // content. Bridge methods are called off the UI thread, so the WebView print adapter is
        // created on the UI thread; exceptions are ignored.
        target.addJavascriptInterface(object {
            @android.webkit.JavascriptInterface
            fun print() {
                runOnUiThread {
                    try {
                        val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val jobName = "Taktyk — этикетки"
                        val adapter = target.createPrintDocumentAdapter(jobName)
                        pm.print(jobName, adapter, PrintAttributes.Builder().build())
                    } catch (_: Exception) {}
                }
            }
        }, "AndroidPrint")
    }

    /**
     * Back steps through page history first; with no history the task moves to the background
     * instead of finishing.
     */
    private fun setupBackButton() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // В киоск-режиме не позволяем закрыть приложение
                    moveTaskToBack(true)
                }
            }
        })
    }

    /**
     * A saved non-blank address is returned at once. Otherwise a non-cancellable prompt is shown
     * and null is returned, and the button later saves the trimmed address and loads it.
     */
    private fun loadOrAskUrl(): String? {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val saved = prefs.getString(KEY_URL, null)
        if (!saved.isNullOrBlank()) return saved

        val input = EditText(this).apply {
            setText(DEFAULT_URL)
            setSelectAllOnFocus(true)
        }
        val container = FrameLayout(this).apply {
            // 16 dp converted to pixels; at density 2.0 this is 32 px of padding.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(input)
        }

        AlertDialog.Builder(this)
            .setTitle("Адрес входа Taktyk")
            .setMessage("Введите адрес входа для этого магазина (даст поставщик Taktyk)")
            .setView(container)
            .setCancelable(false)
            .setPositiveButton("Продолжить") { _, _ ->
                val url = input.text.toString().trim()
                // Empty input saves nothing and loads nothing, so the prompt appears again on the
                // next launch.
                if (url.isNotEmpty()) {
                    prefs.edit().putString(KEY_URL, url).apply()
                    webView.loadUrl(url)
                }
            }
            .show()
        return null
    }
}
