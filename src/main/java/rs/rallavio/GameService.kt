package rs.rallavio

import android.net.Uri

/** Names the game a movie address stands for. */
object GameService {
    /** The movie's file name without its extension, such as "Game" for "https://host/dir/Game.swf"; null stays null. */
    fun displayName(game: String?): String? = game?.let {
        Uri.parse(it).lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.')?.ifEmpty { null } ?: it
    }
}
