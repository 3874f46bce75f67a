// The start: plays the module's host under Robolectric, the Android host. It is the app runtime,
// which calls openLklWebViewByJs and closeLklWebViewByJs and hands in the callback, and the cashier
// page, which calls the LKLWebObject bridge. It asserts nothing and is left out of the test run:
//   mvn -q test -Dtest=LklPayExample -Durl=https://pay.example.test/cashier -Dtitle=收银台
package example

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import uts.sdk.modules.lklPayWebview.LklWebViewResult
import uts.sdk.modules.lklPayWebview.OpenLklWebViewOptionsJSONObject
import uts.sdk.modules.lklPayWebview.closeLklWebViewByJs
import uts.sdk.modules.lklPayWebview.openLklWebViewByJs

@RunWith(RobolectricTestRunner::class)
class LklPayExample {
  @Test
  fun run() {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.uniActivity = host
    val callback = object : UTSCallback() {
      override fun invoke(vararg args: Any?) {
        val result = args.single() as LklWebViewResult
        val fields = LklWebViewResult::class.java.declaredFields.onEach { it.isAccessible = true }
        println("callback: " + fields.filter { it.get(result) != null }.joinToString { "${it.name}=${it.get(result)}" })
      }
    }
    val options = OpenLklWebViewOptionsJSONObject()
    options.url = System.getProperty("url") ?: ""
    options.title = System.getProperty("title")
    println("openLklWebViewByJs returned ${openLklWebViewByJs(options, callback)}")

    // Android starts the Activity that was asked for.
    val intent = shadowOf(host).nextStartedActivity ?: return
    @Suppress("UNCHECKED_CAST")
    val page = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    val webView = (page.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
    println("page ${page.get().javaClass.simpleName}: title '${page.get().title}', loaded ${webView.url}")

    // The cashier page calls the bridge it was given.
    val bridge = shadowOf(webView).getJavascriptInterface("LKLWebObject")
    fun callPage(method: String, vararg args: Any?) {
      println("page calls LKLWebObject.$method(${args.joinToString()})")
      bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }
    callPage("jumpAlipay", "alipays://platformapi/startapp?appId=20000067")
    println("the user pays in Alipay for 3 s and comes back")
    page.pause()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
    page.resume()
    callPage("jumpWxApplet", "gh_cashier", "/pages/pay/index", "", 0)

    println("closeLklWebViewByJs returned ${closeLklWebViewByJs()}")
    page.destroy()
    println("closeLklWebViewByJs returned ${closeLklWebViewByJs()} (no page open)")
  }
}
