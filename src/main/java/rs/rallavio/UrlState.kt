/*
 * Holds a URL field that accepts any text, prefilled with url when given.
 */
package rs.rallavio

class UrlState(val url: String? = null) : TextFieldState({ true }, { "" }) {
    init {
        if (url != null) text = url
    }
}
