package uts.sdk.modules.lklPayWebview

import android.content.Intent

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console

fun buildResult(payload: LklWebActionPayload, pageUrl: String?, source: String): LklWebViewResult {
  val result = LklWebViewResult(payload.method, source)

  // Empty strings count as absent, so a field is copied onto the result only when it carries text;
  // otherwise it keeps its default.
  if (pageUrl != null && pageUrl.isNotEmpty()) {
    result.pageUrl = pageUrl
  }

  if (payload.url != null && payload.url.isNotEmpty()) {
    result.url = payload.url
  }

  if (payload.userName != null && payload.userName.isNotEmpty()) {
    result.userName = payload.userName
  }

  if (payload.path != null && payload.path.isNotEmpty()) {
    result.path = payload.path
  }

  if (payload.universalLink != null && payload.universalLink.isNotEmpty()) {
    result.universalLink = payload.universalLink
  }

  // Numeric fields are only null-checked, so a programType or elapsedMs of 0 is still passed on.
  if (payload.programType != null) {
    result.programType = UTSNumber.from(payload.programType)
  }

  if (payload.triggerAction != null && payload.triggerAction.isNotEmpty()) {
    result.triggerAction = payload.triggerAction
  }

  if (payload.externalApp != null && payload.externalApp.isNotEmpty()) {
    result.externalApp = payload.externalApp
  }

  if (payload.returnedBy != null && payload.returnedBy.isNotEmpty()) {
    result.returnedBy = payload.returnedBy
  }

  if (payload.elapsedMs != null) {
    result.elapsedMs = UTSNumber.from(payload.elapsedMs)
  }

  if (payload.closeReason != null && payload.closeReason.isNotEmpty()) {
    result.closeReason = payload.closeReason
  }

  if (payload.rawDataJson != null && payload.rawDataJson.isNotEmpty()) {
    result.rawDataJson = payload.rawDataJson
  }

  return result
}

/**
 * 打开内置 Native 宿主 WebView 页面（Kotlin）。
 * @param options 打开 WebView 的参数，包括目标 URL 和可选标题。
 * @param callback 接收 WebView 上报的业务动作（success/fail/miniProgram 等）。
 * @returns 是否已成功尝试拉起宿主页面。
 */
fun openLklWebView(options: OpenLklWebViewOptions, callback: ((LklWebViewResult) -> Unit)?): Boolean {
  val activity = UTSAndroid.uniActivity
  if (activity == null) {
    console.error("lkl-pay-webview: 当前 Activity 不存在")
    return false
  }
  if (options.url.isEmpty()) {
    console.error("lkl-pay-webview: url 不能为空")
    return false
  }

  val intent = Intent(activity, LklWebViewActivity::class.java)
  intent.putExtra("url", options.url)
  // A missing title is sent as an empty string, so the extra is always present.
  intent.putExtra("title", options.title ?: "")
  // The handler is registered before the activity starts, so actions reported by the new page have
  // somewhere to go. With no callback, those actions are received and dropped.
  LklWebViewActivity.setActionHandler { payload, pageUrl, source ->
    if (callback == null) {
      return@setActionHandler
    }
    callback(buildResult(payload, pageUrl, source))
  }
  activity.startActivity(intent)
  // True means the start was requested, not that the page loaded.
  return true
}

/**
 * 关闭当前 Native WebView 页面。
 * @returns 是否存在并执行了关闭动作。
 */
fun closeLklWebView(): Boolean {
  return LklWebViewActivity.closeCurrent()
}

/**
 * 打开内置 Native 宿主 WebView 页面（Kotlin JSON 入参版）。
 * @param options JSON 入参，包括目标 URL 和可选标题。
 * @param callback 接收 WebView 上报的业务动作（success/fail/miniProgram 等）。
 * @returns 是否已成功尝试拉起宿主页面。
 */
fun openLklWebViewByJs(options: OpenLklWebViewOptionsJSONObject, callback: UTSCallback?): Boolean {
  val native = OpenLklWebViewOptions(options.url, options.title)
  val function: ((LklWebViewResult) -> Unit)? = if (callback == null) {
    null
  } else {
    // Reuse the function already bound to this JS callback, creating it on first use
    if (callback.fnJS == null) {
      callback.fnJS = { result: LklWebViewResult -> callback.invoke(result) }
    }
    @Suppress("UNCHECKED_CAST")
    callback.fnJS as (LklWebViewResult) -> Unit
  }
  return openLklWebView(native, function)
}

/**
 * 关闭当前 Native WebView 页面（Kotlin JSON 版）。
 * @returns 是否存在并执行了关闭动作。
 */
fun closeLklWebViewByJs(): Boolean {
  return closeLklWebView()
}
