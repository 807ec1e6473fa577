package rs.rallavio

/**
 * Classifies resource-load errors reported to the player.
 */
object LoadErrors {
    /** A failure worth counting: anything but a cancelled load. */
    fun isFailure(description: String?): Boolean =
        description?.contains("ERR_ABORTED") != true

    /** True for an HTTP 5xx status. */
    fun isServerError(status: Int): Boolean = status in 500..599
}
