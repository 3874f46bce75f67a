package uts.sdk.modules.lklPayWebview

import android.app.Activity
import android.content.ComponentName
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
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
  private val results = mutableListOf<LklWebViewResult>()
  private lateinit var host: Activity
  private var page: ActivityController<LklWebViewActivity>? = null

  @Before
  fun setUp() {
    host = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.uniActivity = host
  }

  @After
  fun tearDown() {
    page?.destroy()
    UTSAndroid.uniActivity = null
  }

  /** Starts the Activity that openLklWebView asked for, as Android would. */
  private fun startRequestedPage(): LklWebViewActivity {
    val intent = shadowOf(host).nextStartedActivity
    assertEquals(LklWebViewActivity::class.java.name, host.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    page = Robolectric.buildActivity(LklWebViewActivity::class.java, intent).setup()
    return page!!.get()
  }

  private fun open(title: String? = "收银台"): LklWebViewActivity {
    assertTrue(openLklWebView(OpenLklWebViewOptions(cashierUrl, title)) { results.add(it) })
    return startRequestedPage()
  }

  private fun LklWebViewActivity.root() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

  private fun LklWebViewActivity.webView() = root().getChildAt(0) as WebView

  /** Calls the bridge object that the page registered, as the page's script does. */
  private fun LklWebViewActivity.callPage(method: String, vararg args: Any?) {
    val bridge = shadowOf(webView()).getJavascriptInterface("LKLWebObject")
    bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
  }

  @Test
  fun opensThePageOnTheUrlWithItsTitleAndProgress() {
    val activity = open()
    val webView = activity.webView()
    assertEquals(cashierUrl, shadowOf(webView).lastLoadedUrl)
    assertEquals("收银台", activity.title)
    val progressBar = activity.root().getChildAt(1)
    shadowOf(webView).webViewClient.onPageStarted(webView, cashierUrl, null)
    assertEquals(View.VISIBLE, progressBar.visibility)
    shadowOf(webView).webViewClient.onPageFinished(webView, cashierUrl)
    assertEquals(View.GONE, progressBar.visibility)
  }

  @Test
  fun refusesWithoutHostActivityOrUrl() {
    assertFalse(openLklWebView(OpenLklWebViewOptions("", "收银台"), null))
    UTSAndroid.uniActivity = null
    assertFalse(openLklWebView(OpenLklWebViewOptions(cashierUrl), null))
    assertNull(shadowOf(host).nextStartedActivity)
  }

  @Test
  fun jsFormReportsToTheCallbackThroughOneBoundFunction() {
    val callback = object : UTSCallback() {
      override fun invoke(vararg args: Any?) {
        results.add(args.single() as LklWebViewResult)
      }
    }
    val options = OpenLklWebViewOptionsJSONObject().apply { url = cashierUrl }
    assertTrue(openLklWebViewByJs(options, callback))
    val bound = callback.fnJS
    assertTrue(openLklWebViewByJs(options, callback))
    assertSame(bound, callback.fnJS)
    shadowOf(host).nextStartedActivity
    startRequestedPage().callPage("returnAlipay", null)
    assertEquals("returnAlipay", results.single().action)
    assertEquals("""{"method":"returnAlipay"}""", results.single().rawDataJson)
  }
}
