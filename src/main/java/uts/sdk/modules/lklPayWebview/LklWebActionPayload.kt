package uts.sdk.modules.lklPayWebview

/**
 * Only method is required; every other field defaults to null when the sender leaves it out.
 */
class LklWebActionPayload (
  val method: String,
  val url: String? = null,
  val userName: String? = null,
  val path: String? = null,
  val universalLink: String? = null,
  val programType: Int? = null,
  val triggerAction: String? = null,
  val externalApp: String? = null,
  val returnedBy: String? = null,
  val elapsedMs: Long? = null,
  val closeReason: String? = null,
  val rawDataJson: String? = null
)
