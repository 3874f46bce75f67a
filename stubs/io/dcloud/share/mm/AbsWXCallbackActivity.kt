// Plain stand-in for the host runtime's WeChat callback Activity, which no registry serves: it
// closes itself once started, as WeChat's result goes on to the host's share module, not rebuilt.
package io.dcloud.share.mm

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    finish()
  }
}
