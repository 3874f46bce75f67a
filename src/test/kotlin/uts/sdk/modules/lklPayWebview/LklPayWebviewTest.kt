/*
 * Drives the payment web page module under Robolectric, with a plain Activity standing in as the
 * host. Each test opens the page through openLklWebView or its JS form. It then starts the
 * Activity the host asked for, because Robolectric only records that start request. The page's
 * bridge object, WebView clients and lifecycle are then driven by hand, and every LklWebViewResult
 * given to the callback is collected in results for the assertions. setUp must set
 * UTSAndroid.uniActivity before any open call; tearDown destroys the page and clears the host so
 * no state carries into the next test.
 */
package uts.sdk.modules.lklPayWebview

import android.app.Activity
import android.content.ComponentName
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import com.obteno.www.wxapi.WXEntryActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LklPayWebviewTest {
  private val cashierUrl = "https://pay.example.test/cashier?order=42"
  /**
   * Holds every result the open callback reports, in order; tests destructure it, so its order and
   * size are part of the assertions.
   */
  private val results = mutableListOf<LklWebViewResult>()
  private lateinit var host: Activity
  /**
   * Stays null until startRequestedPage runs, and is set back to null when a test destroys the
   * page itself, so tearDown does not destroy it a second time.
   */
  private var page: ActivityController<LklWebViewActivity>? = null

  @Before
  fun setUp() {
    host = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Open calls read the host from here; refusesWithoutHostActivityOrUrl clears it to check the
    // refusal.
    UTSAndroid.uniActivity = host
  }

  @After
  fun tearDown() {
    page?.destroy()
    UTSAndroid.uniActivity = null
  }

  /** Starts the Activity that openLklWebView asked for, as Android would. */
  private fun startRequestedPage(): LklWebViewActivity {
    // nextStartedActivity removes the recorded request, so each call yields the next start request
    // or null.
    val intent = shadowOf(host).nextStartedActivity
    assertEquals(LklWebViewActivity::class.java.name, host.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    // setup runs create, start and resume, so the page is resumed before the test drives it.
    page = Robolectric.buildActivity(LklWebViewActivity::class.java, intent).setup()
    return page!!.get()
  }

  private fun open(title: String? = "收银台"): LklWebViewActivity {
    // The callback only records each result; true means the open request was accepted.
    assertTrue(openLklWebView(OpenLklWebViewOptions(cashierUrl, title)) { results.add(it) })
    return startRequestedPage()
  }

  /**
   * The layout is read by position: the content view's first child is a container whose child 0 is
   * the WebView and child 1 the progress bar.
   */
  private fun LklWebViewActivity.root() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

  private fun LklWebViewActivity.webView() = root().getChildAt(0) as WebView

  /** Calls the bridge object that the page registered, as the page's script does. */
  private fun LklWebViewActivity.callPage(method: String, vararg args: Any?) {
    val bridge = shadowOf(webView()).getJavascriptInterface("LKLWebObject")
    // Picks the first public method with that name by reflection, so overloads are not told apart
    // and the args must fit its parameter types.
    bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
  }

  @Test
  fun opensThePageOnTheUrlWithItsTitleAndProgress() {
    val activity = open()
    val webView = activity.webView()
    assertEquals(cashierUrl, shadowOf(webView).lastLoadedUrl)
    // Expects mixed http content to be refused on the https cashier page.
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    val progressBar = activity.root().getChildAt(1)
    // At 50 percent the bar shows; onPageFinished then hides it without any further progress call.
    shadowOf(webView).webChromeClient.onProgressChanged(webView, 50)
    assertEquals(View.VISIBLE, progressBar.visibility)
    assertEquals("收银台", activity.title)
    shadowOf(webView).webViewClient.onPageFinished(webView, cashierUrl)
    assertEquals(View.GONE, progressBar.visibility)
  }

  @Test
  fun refusesWithoutHostActivityOrUrl() {
    // An empty url is refused even with a host, and a missing host is refused even with a url;
    // neither case may start an Activity.
    assertFalse(openLklWebView(OpenLklWebViewOptions("", "收银台"), null))
    UTSAndroid.uniActivity = null
    assertFalse(openLklWebView(OpenLklWebViewOptions(cashierUrl), null))
    assertNull(shadowOf(host).nextStartedActivity)
  }

  @Test
  fun jsFormReportsToTheCallbackThroughOneBoundFunctionAndShowsThePageTitle() {
    val callback = object : UTSCallback() {
      override fun invoke(vararg args: Any?) {
        results.add(args.single() as LklWebViewResult)
      }
    }
    val options = OpenLklWebViewOptionsJSONObject().apply { url = cashierUrl }
    assertTrue(openLklWebViewByJs(options, callback))
    // Opening twice with the same callback must keep the same bound function in fnJS rather than
    // binding a new one.
    val bound = callback.fnJS
    assertTrue(openLklWebViewByJs(options, callback))
    assertSame(bound, callback.fnJS)
    // Drops the first open's start request, so startRequestedPage uses the second one.
    shadowOf(host).nextStartedActivity
    val activity = startRequestedPage()
    val webView = activity.webView()
    shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
    // With no title given, the page title follows the WebView's title once progress reaches 100.
    assertEquals(webView.title, activity.title)
    activity.callPage("returnAlipay", null)
    assertEquals("returnAlipay", results.single().action)
    // With a null argument, rawDataJson carries only the method name.
    assertEquals("""{"method":"returnAlipay"}""", results.single().rawDataJson)
  }

  @Test
  fun pageActionsReachTheCallbackAndCloseWindowClosesThePage() {
    val activity = open()
    // The embedded quotes check that the url is escaped inside rawDataJson, as the expected JSON
    // shows.
    activity.callPage("jumpAlipay", "alipays://platformapi/startapp?a=\"1\"")
    activity.callPage("jumpWxApplet", "gh_cashier", "", null, 0)
    activity.callPage("closeWindow")
    val (alipay, wechat, close) = results
    assertEquals(listOf("jumpAlipay", "webMessage", cashierUrl), listOf(alipay.action, alipay.source, alipay.pageUrl))
    assertEquals("alipays://platformapi/startapp?a=\"1\"", alipay.url)
    assertEquals("""{"method":"jumpAlipay","url":"alipays://platformapi/startapp?a=\"1\""}""", alipay.rawDataJson)
    assertEquals("gh_cashier", wechat.userName)
    // The empty path and null link both come back as null fields, while rawDataJson keeps them as
    // empty strings and the type 0 arrives as the JS number 0.0.
    assertNull(wechat.path)
    assertNull(wechat.universalLink)
    assertEquals(0.0, wechat.programType)
    assertEquals("""{"method":"jumpWxApplet","userName":"gh_cashier","path":"","universalLink":"","programType":0}""", wechat.rawDataJson)
    assertEquals(listOf("closeWindow", "webClose", "webMessage"), listOf(close.action, close.closeReason, close.source))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun blankJumpTargetsReportNothing() {
    val activity = open()
    // A blank Alipay url and an empty WeChat user name report nothing, so the later pause and
    // resume report no return either.
    activity.callPage("jumpAlipay", " ")
    activity.callPage("jumpWxApplet", "", "/pages/pay", null, 1)
    page!!.pause().resume()
    assertTrue(results.isEmpty())
  }

  @Test
  fun returnFromExternalAppIsReportedOnce() {
    val activity = open()
    activity.callPage("jumpAlipay", "alipays://pay")
    // Leaving for 2 s and resuming reports one return with elapsedMs 2000; the extra pause and
    // resume report nothing, so each jump is consumed once.
    page!!.pause()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    page!!.resume()
    page!!.pause().resume()
    activity.callPage("jumpWxApplet", "gh_cashier", "/pages/pay", "https://link.example.test/", 2)
    // A full stop and restart still counts as a single return, giving four results in total: two
    // jumps and two returns.
    page!!.pause().stop().restart().start().resume()
    val (_, alipayReturn, _, wechatReturn) = results
    assertEquals(4, results.size)
    assertEquals(listOf("returnExternalApp", "appLifecycle", "jumpAlipay", "alipay", "activityResume"),
      listOf(alipayReturn.action, alipayReturn.source, alipayReturn.triggerAction, alipayReturn.externalApp, alipayReturn.returnedBy))
    assertEquals(2000.0, alipayReturn.elapsedMs)
    assertEquals("wechatMiniProgram", wechatReturn.externalApp)
  }

  @Test
  fun noReturnWhenThePageNeverLeftOrCameBackTooLate() {
    val activity = open()
    // A pause and resume before any jump report nothing; after the jump, 5 minutes plus 1 ms away
    // is too long, so no return is reported.
    page!!.pause().resume()
    activity.callPage("jumpAlipay", "alipays://pay")
    page!!.pause()
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusMillis(1))
    page!!.resume()
    page!!.pause().resume()
    assertEquals(listOf("jumpAlipay"), results.map { it.action })
  }

  @Test
  fun backKeyGoesBackInThePageElseClosesIt() {
    val activity = open()
    val webView = shadowOf(activity.webView())
    // With history, the back key steps back in the WebView and keeps the page open; without
    // history, back closes the page as a user close.
    webView.setCanGoBack(true)
    pressBack(activity)
    assertEquals(1, webView.goBackInvocations)
    assertFalse(activity.isFinishing)
    webView.setCanGoBack(false)
    pressBack(activity)
    val close = results.single()
    assertEquals(listOf("closeWindow", "userClose", "nativeClose"), listOf(close.action, close.closeReason, close.source))
    assertTrue(activity.isFinishing)
  }

  private fun pressBack(activity: Activity) {
    // Sends both the down and up events, as a real key press does.
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
  }

  @Test
  fun programClosesTheOpenPageOnly() {
    val activity = open()
    assertTrue(closeLklWebViewByJs())
    val close = results.single()
    // closeLklWebViewByJs reports a program close; once the page is destroyed, closeLklWebView
    // returns false because no page is open.
    assertEquals(listOf("closeWindow", "programClose", "programClose"), listOf(close.action, close.closeReason, close.source))
    assertTrue(activity.isFinishing)
    page!!.destroy()
    page = null
    assertFalse(closeLklWebView())
  }

  @Test
  fun weChatEntryIsExportedAndStarts() {
    // The WeChat entry must be exported so WeChat can start it; its parent finishes at once in
    // onCreate.
    val info = host.packageManager.getActivityInfo(ComponentName(host, WXEntryActivity::class.java), 0)
    assertTrue(info.exported)
    assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
  }
}
