package rs.rallavio

import org.json.JSONException
import org.json.JSONObject

/**
 * The answer of the online verifier.
 */
class VerifyAnswer(
    val granted: Boolean,
    val final: Boolean,
    val consume: Boolean,
    val error: String?,
) {


    companion object {

        /** An answer for when the verifier could not be used; nothing is granted. */
        fun unavailable(error: String) = VerifyAnswer(false, false, false, error)

        /**
         * Translates a status code and its body into an answer.
         */
        fun parse(code: Int, body: String): VerifyAnswer {
            val data = try {
                JSONObject(body)
            } catch (parseError: JSONException) {
                // An unparsable body gives an unavailable answer, for example "bad answer (502)".
                return unavailable("bad answer ($code)")
            }

            // Granting needs both a 2xx code and "granted", so a 500 saying granted is refused.
            val granted = code in 200..299 && data.optBoolean("granted", false)
            val error = data.optString("error").ifEmpty { null }

            // "final" is kept even when refused. Without an error field, a refused 403 reads "not
            // granted (403)".
            return VerifyAnswer(granted = granted, final = data.optBoolean("final", false),
                consume = granted && data.optBoolean("consume", false),
                error = if (!granted) error ?: "not granted ($code)" else null)
        }

    }
}
