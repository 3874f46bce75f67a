/*
 * Options for opening the page: a required url and an optional title.
 */
package uts.sdk.modules.lklPayWebview

import io.dcloud.uts.UTSJSONObject

open class OpenLklWebViewOptionsJSONObject : UTSJSONObject() {
    open lateinit var url: String
    open var title: String? = null
}
