/*
 * Carries a flow's start values as a Serializable. The base URL is normalised at construction, so
 * baseUrl() always ends in "/", e.g. "api" becomes "api/".
 */
package sdk

import java.io.Serializable

/** What the host app passes to start a flow; [baseUrl] gets a trailing "/" when it lacks one. */
class VerifyConfig(baseUrl: String, val clientToken: String, val templateKey: String? = null) : Serializable {
    private val baseUrl: String = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    fun baseUrl(): String? = baseUrl

    private companion object {
        private const val serialVersionUID = 1L
    }
}
