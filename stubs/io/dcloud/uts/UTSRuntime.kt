// Plain stand-in for the host app runtime's io.dcloud.uts API, which no registry serves and which
// is not rebuilt here: only the members this module calls. Whoever plays the host sets uniActivity
// and hands in a UTSCallback.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
  /** The host's current Activity. */
  var uniActivity: Activity? = null
}

/** A callback from the JS side; the host implements invoke, which hands the arguments to JS. */
abstract class UTSCallback {
  /** The native function bound to this callback, kept so that it is reused. */
  var fnJS: Any? = null

  abstract fun invoke(vararg args: Any?)
}

object UTSNumber {
  /** A JS number is a double. */
  fun from(value: Number): Number = value.toDouble()
}

object console {
  fun error(vararg messages: Any?) {
    System.err.println(messages.joinToString(" "))
  }
}

@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject
