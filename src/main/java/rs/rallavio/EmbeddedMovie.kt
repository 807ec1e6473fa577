package rs.rallavio

import android.net.Uri
import android.text.Html
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

/**
 * A flash movie linked from an HTML page through `<object>`, `<embed>` or a `<param>` inside
 * an `<object>`.
 */
data class EmbeddedMovie(
    val uri: Uri,
    /** Flashvars given via `<param>` or an `<embed>` attribute. */
    val flashvars: String?,
    /** A second movie shown beside this one on side-by-side pages. */
    val beside: Uri? = null,
) {
    companion object {
        // Opening or closing object, embed and param tags.
        private val TAG = Regex("""<(/?)(object|embed|param)\b([^>]*)>""", RegexOption.IGNORE_CASE)
        /**
         * A value may be double-quoted, single-quoted or bare, and only one of groups 2 to 4
         * matches.
         */
        private val ATTRIBUTE = Regex("""([^\s=/]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""")
        private val FLASH_TYPES =
            setOf("application/x-shockwave-flash", "application/futuresplash")

        /**
         * The movie this page is about, or null if the page has none.
         */
        @Throws(MalformedURLException::class)
        fun find(html: String, pageUri: Uri): EmbeddedMovie? {
            val embedded = findInTags(html, pageUri)
            val movie = embedded.firstOrNull()
                // Without a tag, fall back to the first quoted string that looks like a movie name.
                ?: QUOTED_MOVIE.find(html)?.let {
                    // Unescapes `\/`, as found in script string literals.
                    movie(
                        it.groupValues[1].replace("""\/""", "/").decode(), null, pageUri,
                    )
                }
                ?: return null
            // A second movie only counts as "beside" on pages with the side-by-side script.
            val beside = embedded.getOrNull(1)?.uri?.takeIf { BESIDE_SCRIPT in html }
            // The copy keeps the first movie's uri and flashvars.
            return movie.copy(beside = beside)
        }

        /**
         * Movies in tag order, each listed once. Inside an `<object>`, its flash `data` or
         * `<param movie/src>` wins over a nested `<embed>`.
         */
        @Throws(MalformedURLException::class)
        private fun findInTags(html: String, pageUri: Uri): List<EmbeddedMovie> {
            val found = mutableListOf<EmbeddedMovie>()
            var inObject = false
            var objectMovie: String? = null
            // The object's type, which judges its data; a movie or src param is judged by extension.
            var dataType: String? = null
            var flashvars: String? = null
            // Set once the object's movie was added at a nested embed, so the closing tag doesn't
            // add it again.
            var embedded = false

            fun addUnique(uri: String, flashvars: String?) {
                val movie = movie(uri, flashvars, pageUri) ?: return
                // The check is on the resolved uri, so the same movie reached through two tags is
                // listed once, keeping its first position and flashvars.
                if (found.none { it.uri == movie.uri }) found += movie
            }

            for (match in TAG.findAll(html)) {
                val closing = match.groupValues[1].isNotEmpty()
                val attributes = attributes(match.groupValues[3])
                when (match.groupValues[2].lowercase()) {
                    "object" -> if (closing) {
                        // An object with no flash embed inside adds its data or param movie when
                        // it closes. A param value is only checked here, by its extension.
                        if (!embedded) objectMovie?.takeIf { isFlash(it, dataType) }?.let { addUnique(it, flashvars) }
                        inObject = false
                    } else {
                        inObject = true
                        embedded = false
                        // Data counts only if it is flash by type or extension, and a later movie
                        // or src param replaces it.
                        objectMovie = attributes["data"]?.takeIf { isFlash(it, attributes["type"]) }
                        dataType = attributes["type"]
                        flashvars = null
                    }
                    "param" -> if (inObject) when (attributes["name"]?.lowercase()) {
                        "movie", "src" -> { objectMovie = attributes["value"]; dataType = null }
                        "flashvars" -> flashvars = attributes["value"]
                    }
                    "embed" -> attributes["src"]?.let { src ->
                        if (inObject && objectMovie != null && isFlash(objectMovie, dataType)) {
                            // An embed inside a flash object adds the object's movie instead of
                            // its own, once, at the embed's position.
                            if (!embedded) {
                                embedded = true
                                addUnique(objectMovie, flashvars)
                            }
                        } else if (isFlash(src, attributes["type"])) {
                            addUnique(src, attributes["flashvars"])
                        }
                    }
                }
            }
            return found
        }

        /** By the MIME type when there is one, otherwise by the file extension of the path. */
        private fun isFlash(url: String, type: String?): Boolean =
            if (type != null) type.lowercase() in FLASH_TYPES
            else Uri.parse(url).path?.lowercase()?.let { it.endsWith(".swf") || it.endsWith(".spl") } == true

        /**
         * Relative names are resolved against the page address; only http and https movies count.
         */
        @Throws(MalformedURLException::class)
        private fun movie(url: String, flashvars: String?, pageUri: Uri): EmbeddedMovie? {
            // "movie.swf" on a page at /dir/page.html resolves to /dir/movie.swf. A name URL can't
            // parse throws MalformedURLException out of find.
            val resolved = URL(URL(pageUri.toString()), url).toString()
            val uri = Uri.parse(resolved)
            if (uri.scheme != "http" && uri.scheme != "https") return null
            // An empty flashvars string counts as none.
            return EmbeddedMovie(uri, flashvars?.ifEmpty { null })
        }

        private fun attributes(text: String): Map<String, String> = buildMap {
            for (match in ATTRIBUTE.findAll(text)) {
                // The first non-empty group is the value, and an empty quoted value gives "".
                val value = match.groupValues.drop(2).firstOrNull(String::isNotEmpty).orEmpty()
                put(match.groupValues[1].lowercase(), value.decode())
            }
        }

        /** Decodes HTML entities, such as in `flashvars="a=1&amp;b=2"`. */
        private fun String.decode(): String = Html.fromHtml(this, 0).toString()

        // Side-by-side pages contain a function with this name.
        private const val BESIDE_SCRIPT = "function toggleSbS"

        /**
         * A quoted name ending in .swf or .spl, with an optional query, and no whitespace or angle
         * brackets.
         */
        private val QUOTED_MOVIE =
            Regex("""["']([^"'\s<>]+\.(?:swf|spl)(?:\?[^"'\s<>]*)?)["']""", RegexOption.IGNORE_CASE)
    }
}
