package rs.rallavio

import java.net.URI
import java.net.URISyntaxException

/** Normalizes and compares secure (`https`) origins. */
object AccountOrigin {

    private const val HTTPS_PORT = 443

    /** The `https://host[:port]` site for `site`, or null if it is not a plain secure origin. */
    fun of(site: String): String? {
        val uri = try {
            URI(site)
        } catch (e: URISyntaxException) {
            return null
        }
        val host = uri.host
        // A relative URI or an opaque one such as "https:x" has a null host and is rejected.
        if (uri.scheme != "https" || host.isNullOrEmpty()) {
            return null
        }

        val port = portOf(uri.port)
        return buildString {
            append("https://").append(host)
            if (port != HTTPS_PORT) {
                append(':').append(port)
            }
        }
    }

    /**
     * Whether `site` names the same secure origin as `scheme://host:port`. Both schemes must be
     * `https`. Host matches case-insensitively; the port is compared after defaulting both sides
     * to 443, so `https://x` and `https://x:443` are the same origin.
     */
    fun matches(site: String, scheme: String?, host: String?, port: Int): Boolean {
        val uri = try {
            URI(site)
        } catch (e: URISyntaxException) {
            return false
        }
        // A null scheme or host never matches.
        return scheme == "https" &&
            uri.scheme == "https" &&
            host != null &&
            host.equals(uri.host, ignoreCase = true) &&
            portOf(port) == portOf(uri.port)
    }

    /**
     * URI.port is -1 when the site gives no port, so it is treated as 443.
     */
    private fun portOf(port: Int): Int = if (port == -1) HTTPS_PORT else port
}
