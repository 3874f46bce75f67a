/*
 * Shows a web page in a full-screen WebView and reports what happens there to one shared handler.
 * Each report is a payload, the current page URL and a source tag. Page scripts call the
 * LKLWebObject bridge; its methods move to the UI thread, arm return tracking when they jump to
 * another app, and then dispatch. If the activity pauses or stops after a jump, the next onResume
 * reports returnExternalApp once, but only within five minutes. A close from the page, a back
 * press with no history, or closeCurrent each dispatch closeWindow and then finish.
 */
package uts.sdk.modules.lklPayWebview

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import java.lang.ref.WeakReference

/**
 * Arguments are the payload, the WebView's current URL (which may be null) and a source tag such
 * as "webMessage", "nativeClose", "programClose" or "appLifecycle".
 */
internal typealias LklWebActionHandler = (LklWebActionPayload, String?, String) -> Unit

internal class LklWebViewActivity : Activity() {

	private lateinit var webView: WebView
	private lateinit var progressBar: ProgressBar

	/**
	 * Tracks one pending external jump at a time, so a second jump overwrites the first;
	 * armExternalReturn sets these fields and clearExternalReturnState resets them.
	 */
	private var pendingExternalReturnAction: String? = null
	private var pendingExternalApp: String? = null
	private var pendingExternalReturnArmed = false
	private var didPauseAfterJump = false
	private var didEnterBackgroundAfterJump = false
	private var hasDispatchedExternalReturn = false
	private var externalJumpAt: Long = 0L
	/**
	 * 300 * 1000 ms is five minutes; a return after that is dropped without being reported.
	 */
	private val externalReturnTimeoutMs: Long = 300 * 1000L

	/**
	 * A missing or blank extra falls back to about:blank.
	 */
	private val targetUrl: String by lazy {
		intent?.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() } ?: "about:blank"
	}

	/**
	 * When this is empty, onProgressChanged uses the page's own title instead.
	 */
	private val pageTitle: String by lazy {
		intent?.getStringExtra(EXTRA_TITLE) ?: ""
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Each new instance replaces the static reference, so closeCurrent targets the most
		// recently created one.
		currentActivityRef = WeakReference(this)

		val root = FrameLayout(this)

		progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
			layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				dp(3),
				Gravity.TOP
			)
			max = 100
			visibility = View.GONE
		}

		webView = WebView(this).apply {
			layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)

			settings.useWideViewPort = true
			settings.loadWithOverviewMode = true
			settings.blockNetworkImage = false
			settings.blockNetworkLoads = false
			settings.domStorageEnabled = true
			settings.builtInZoomControls = true
			settings.displayZoomControls = false
			settings.setSupportZoom(true)
			settings.javaScriptEnabled = true
			settings.allowFileAccess = true
			settings.javaScriptCanOpenWindowsAutomatically = true
			settings.setGeolocationEnabled(true)
			settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

			// Page scripts see the @JavascriptInterface methods of LklJsBridge as
			// window.LKLWebObject.
			addJavascriptInterface(LklJsBridge(), "LKLWebObject")

			webChromeClient = object : WebChromeClient() {
				override fun onProgressChanged(view: WebView?, newProgress: Int) {
					progressBar.progress = newProgress
					// The bar shows only for progress 1 to 99; at 0 or 100 it is hidden.
					progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
					// A title passed in the intent takes precedence over the page title.
					if (pageTitle.isBlank() && !view?.title.isNullOrBlank()) {
						this@LklWebViewActivity.title = view?.title ?: ""
					}
				}
			}

			webViewClient = object : WebViewClient() {
				override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
					progressBar.visibility = View.VISIBLE
					super.onPageStarted(view, url, favicon)
				}

				override fun onPageFinished(view: WebView?, url: String?) {
					progressBar.visibility = View.GONE
					super.onPageFinished(view, url)
				}

				// Below API 26, a non-blank URL is loaded here by hand; otherwise returning false
				// lets the WebView load it itself.
				@Suppress("DEPRECATION")
				override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
					// Below API 26, non-blank URLs are loaded in this WebView directly.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !url.isNullOrBlank()) {
						view?.loadUrl(url)
						return true
					}
					return false
				}

				override fun shouldOverrideUrlLoading(
					view: WebView?,
					request: WebResourceRequest?
				): Boolean {
					// Returning false keeps every navigation inside this WebView.
					return false
				}
			}
		}

		root.addView(webView)
		// The bar is added after the WebView so that it is drawn on top of it.
		root.addView(progressBar)
		setContentView(root)

		if (pageTitle.isNotBlank()) {
			title = pageTitle
		}

		webView.loadUrl(targetUrl)
	}

	override fun onResume() {
		super.onResume()
		dispatchExternalReturnIfNeeded()
	}

	override fun onPause() {
		// A pause caused by finishing or by a configuration change does not count as leaving for
		// the other app.
		if (pendingExternalReturnArmed && !isFinishing && !isChangingConfigurations) {
			didPauseAfterJump = true
		}
		super.onPause()
	}

	override fun onStop() {
		super.onStop()
		// Counts a stop on the same terms, in case the return comes without an observed pause.
		if (pendingExternalReturnArmed && !isFinishing && !isChangingConfigurations) {
			didEnterBackgroundAfterJump = true
		}
	}

	@Suppress("DeprecatedCallableAddReplaceWith")
	@Deprecated("Deprecated in Android API 33")
	override fun onBackPressed() {
		goBackOrFinish()
	}

	private fun goBackOrFinish() {
		// Moves back through page history first and closes only when there is none.
		if (::webView.isInitialized && webView.canGoBack()) {
			webView.goBack()
			return
		}
		dispatchAction(
			LklWebActionPayload(
				method = "closeWindow",
				closeReason = "userClose",
				rawDataJson = """{"method":"closeWindow","closeReason":"userClose"}"""
			),
			source = "nativeClose",
			shouldClose = true
		)
	}

	private fun dispatchAction(payload: LklWebActionPayload, source: String, shouldClose: Boolean) {
		// With no handler set, the action is dropped, but a close still finishes the activity.
		actionHandler?.invoke(payload, webView.url, source)
		if (shouldClose) {
			// Cleared so that no return report can fire from a later onResume.
			clearExternalReturnState()
			finish()
		}
	}

	private fun closeFromProgram() {
		dispatchAction(
			LklWebActionPayload(
				method = "closeWindow",
				closeReason = "programClose",
				rawDataJson = """{"method":"closeWindow","closeReason":"programClose"}"""
			),
			source = "programClose",
			shouldClose = true
		)
	}

	/**
	 * Resets the pause and stop flags so that earlier lifecycle events don't count for this jump,
	 * then records when the jump started.
	 */
	private fun armExternalReturn(method: String, externalApp: String) {
		pendingExternalReturnAction = method
		pendingExternalApp = externalApp
		pendingExternalReturnArmed = true
		didPauseAfterJump = false
		didEnterBackgroundAfterJump = false
		hasDispatchedExternalReturn = false
		externalJumpAt = SystemClock.elapsedRealtime()
	}

	/**
	 * Reports only when a jump is armed, a pause or stop was seen and nothing was sent yet. For
	 * example, a jump at elapsed 10000 with a resume at 70000 gives elapsedMs 60000, which is
	 * within 300000, so the return is dispatched.
	 */
	private fun dispatchExternalReturnIfNeeded() {
		if (!pendingExternalReturnArmed || hasDispatchedExternalReturn || isFinishing) {
			return
		}
		if (!didPauseAfterJump && !didEnterBackgroundAfterJump) {
			return
		}
		val action = pendingExternalReturnAction ?: return
		val externalApp = pendingExternalApp ?: return
		val elapsedMs = SystemClock.elapsedRealtime() - externalJumpAt
		if (elapsedMs > externalReturnTimeoutMs) {
			clearExternalReturnState()
			return
		}

		// Marked before dispatch so that a re-entrant resume cannot send it twice.
		hasDispatchedExternalReturn = true
		dispatchAction(
			LklWebActionPayload(
				method = "returnExternalApp",
				triggerAction = action,
				externalApp = externalApp,
				returnedBy = "activityResume",
				elapsedMs = elapsedMs,
				rawDataJson = """{"method":"returnExternalApp","triggerAction":"${escapeJson(action)}","externalApp":"${escapeJson(externalApp)}","returnedBy":"activityResume","elapsedMs":$elapsedMs}"""
			),
			source = "appLifecycle",
			shouldClose = false
		)
		// Returns are one-shot, so a later resume reports nothing until the page jumps again.
		clearExternalReturnState()
	}

	private fun clearExternalReturnState() {
		pendingExternalReturnAction = null
		pendingExternalApp = null
		pendingExternalReturnArmed = false
		didPauseAfterJump = false
		didEnterBackgroundAfterJump = false
		hasDispatchedExternalReturn = false
		externalJumpAt = 0L
	}

	private fun escapeJson(value: String): String {
		// Escapes only backslashes and double quotes, so a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
	}

	private fun dp(value: Int): Int {
		val density = resources.displayMetrics.density
		// The result is truncated; at density 2.75, dp(3) gives 8.25, which becomes 8.
		return (value * density).toInt()
	}

	override fun onDestroy() {
		clearExternalReturnState()
		// Clears the reference only if it still points here, so a newer instance stays reachable.
		if (currentActivityRef?.get() === this) {
			currentActivityRef = null
		}
		if (::webView.isInitialized) {
			webView.stopLoading()
			// Unloads the page and removes the bridge before destroy, so scripts can no longer
			// reach this activity.
			webView.loadUrl("about:blank")
			webView.removeJavascriptInterface("LKLWebObject")
			webView.destroy()
		}
		super.onDestroy()
	}

	/**
	 * Calls arrive on a WebView background thread, so each method posts its work to the UI thread.
	 */
	private inner class LklJsBridge {
		@JavascriptInterface
		fun jumpAlipay(url: String?) {
			// A blank url is ignored, and nothing is armed.
			if (url.isNullOrBlank()) return
			runOnUiThread {
				armExternalReturn("jumpAlipay", "alipay")
				dispatchAction(
					LklWebActionPayload(
						method = "jumpAlipay",
						url = url,
						rawDataJson = """{"method":"jumpAlipay","url":"${escapeJson(url)}"}"""
					),
					source = "webMessage",
					shouldClose = false
				)
			}
		}

		@JavascriptInterface
		fun jumpWxApplet(userName: String?, path: String?, universalLink: String?, programType: Int) {
			// userName is required; a null path or universalLink becomes "".
			if (userName.isNullOrBlank()) return
			runOnUiThread {
				armExternalReturn("jumpWxApplet", "wechatMiniProgram")
				dispatchAction(
					LklWebActionPayload(
						method = "jumpWxApplet",
						userName = userName,
						path = path ?: "",
						universalLink = universalLink ?: "",
						programType = programType,
						rawDataJson = """{"method":"jumpWxApplet","userName":"${escapeJson(userName)}","path":"${escapeJson(path ?: "")}","universalLink":"${escapeJson(universalLink ?: "")}","programType":${programType}}"""
					),
					source = "webMessage",
					shouldClose = false
				)
			}
		}

		@JavascriptInterface
		fun returnAlipay(url: String?) {
			// Nothing is armed here; the url key is left out of rawDataJson when the url is blank.
			runOnUiThread {
				dispatchAction(
					LklWebActionPayload(
						method = "returnAlipay",
						url = url,
						rawDataJson = if (url.isNullOrBlank())
							"""{"method":"returnAlipay"}"""
						else
							"""{"method":"returnAlipay","url":"${escapeJson(url)}"}"""
					),
					source = "webMessage",
					shouldClose = false
				)
			}
		}

		@JavascriptInterface
		fun closeWindow() {
			runOnUiThread {
				dispatchAction(
					LklWebActionPayload(
						method = "closeWindow",
						closeReason = "webClose",
						rawDataJson = """{"method":"closeWindow","closeReason":"webClose"}"""
					),
					source = "webMessage",
					shouldClose = true
				)
			}
		}
	}

	companion object {
		/**
		 * Intent extra keys read by targetUrl and pageTitle.
		 */
		const val EXTRA_URL = "url"
		const val EXTRA_TITLE = "title"
		const val RESULT_ACTION = "action"
		const val RESULT_URL = "url"
		const val RESULT_USER_NAME = "userName"
		const val RESULT_PATH = "path"
		const val RESULT_UNIVERSAL_LINK = "universalLink"
		const val RESULT_PROGRAM_TYPE = "programType"

		private var currentActivityRef: WeakReference<LklWebViewActivity>? = null
		/**
		 * One handler is shared by all instances; setting a new one replaces the old, and null
		 * stops delivery.
		 */
		private var actionHandler: LklWebActionHandler? = null

		fun setActionHandler(handler: LklWebActionHandler?) {
			actionHandler = handler
		}

		/**
		 * True means a live instance was found; the close itself runs later on its UI thread.
		 */
		fun closeCurrent(): Boolean {
			val activity = currentActivityRef?.get() ?: return false
			activity.runOnUiThread {
				activity.closeFromProgram()
			}
			return true
		}
	}
}
