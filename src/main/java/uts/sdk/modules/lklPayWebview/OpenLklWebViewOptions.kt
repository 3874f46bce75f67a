package uts.sdk.modules.lklPayWebview

open class OpenLklWebViewOptions(
    var url: String,
    var title: String? = null
)
