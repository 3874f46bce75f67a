/*
 * Holds one reported web-page action as a UTS object: action is required and must not be null in
 * JSON, and every other field is optional and defaults to null.
 */
package uts.sdk.modules.lklPayWebview

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LklWebViewResult(
    @JsonNotNull var action: String,
    var source: String? = null,
    var pageUrl: String? = null,
    var url: String? = null,
    var schemeUrl: String? = null,
    var userName: String? = null,
    var path: String? = null,
    var universalLink: String? = null,
    var programType: Number? = null,
    var triggerAction: String? = null,
    var externalApp: String? = null,
    var returnedBy: String? = null,
    var elapsedMs: Number? = null,
    var closeReason: String? = null,
    var rawDataJson: String? = null
) : UTSObject()
