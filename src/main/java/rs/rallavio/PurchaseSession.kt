package rs.rallavio

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** The session handed to the account site: its intent extra name and a verdict on what the
 * site did with it. */
object PurchaseSession {
    const val EXTRA = "rs.rallavio.SESSION"

    /** Judges the first navigation that lands on the account site: if it is the login page,
     * [finished] returns [loginPageReason]. [start] and [again] let the next navigation be
     * judged. */
    class Landing(private val site: String) {
        private var judged = false
        /**
         * Resets the verdict so the next on-site navigation is judged.
         */
        fun start(sessionSent: Boolean) { this.sessionSent = sessionSent; judged = false }
        fun again() { judged = false }
        fun finished(url: String?): String? {
            // A null or unparseable URL returns null without using up the single verdict.
            val loc = try { URI(url ?: return null) } catch (_: URISyntaxException) { return null }
            // Off-site navigations are skipped and leave the verdict open.
            if (judged || !AccountOrigin.matches(site, loc.scheme?.lowercase(Locale.ROOT), loc.host, loc.port)) return null
            // Any on-site landing, login page or not, ends judging until start or again.
            judged = true
            return if (isLoginPage(url, site)) loginPageReason(sessionSent) else null
        }
        private var sessionSent = false
    }

    /** Whether an account-site address is its login page. Only addresses on the given site
     * qualify. A URL that doesn't parse is no login page. */
    fun isLoginPage(url: String?, site: String): Boolean = try {
        val loc = URI(url ?: return false)
        // Lower-cased, so "/Login/x" counts but "/loginx" does not. A URI with no path is no login
        // page.
        val path = loc.path?.lowercase(Locale.ROOT) ?: return false
        AccountOrigin.matches(site, loc.scheme?.lowercase(Locale.ROOT), loc.host, loc.port) &&
            (path == "/login" || path.startsWith("/login/"))
    } catch (_: URISyntaxException) { false }

    /** Why the site asked for a login, depending on whether a session was sent. */
    fun loginPageReason(sessionSent: Boolean): String =
        "The account site asked for a login: " +
        if (sessionSent) "it refused the game's session (its reason is only in the site's log)"
        else "the game had no session to send (see the purchase page session line)"
}
