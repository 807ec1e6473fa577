package rs.rallavio

import android.content.Context

/**
 * Names a load failure for the user, from the error kind the player reports.
 */
object LoadFailure {
    /**
     * The string resource describing a failure of the given [kind].
     */
    internal fun reason(kind: String): Int = when (kind) {
        "no-connection" -> R.string.load_failed_no_connection
        "security" -> R.string.load_failed_security
        "certificate" -> R.string.load_failed_certificate
        "certificate-date" -> R.string.load_failed_certificate_date
        "certificate-revoked" -> R.string.load_failed_certificate_revoked
        "status" -> R.string.load_failed_status
        "not-a-game" -> R.string.load_failed_not_a_game
        "proxy" -> R.string.load_failed_proxy
        // Any kind not listed above.
        else -> R.string.load_failed_other
    }

    /**
     * One line naming what happened, formatted with the [status] code.
     */
    fun message(context: Context, kind: String, status: Int): String =
        context.getString(reason(kind), status)
}
