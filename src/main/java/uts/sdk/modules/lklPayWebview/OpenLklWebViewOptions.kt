/*
 * Carries the page-opening options: a required url and an optional title.
 */
package uts.sdk.modules.lklPayWebview

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenLklWebViewOptions(
    @JsonNotNull var url: String,
    var title: String? = null
) : UTSObject()
