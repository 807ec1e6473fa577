package rs.rallavio

/**
 * Which on-screen buttons are currently held, and therefore which player keys are held.
 * Every [down] is paired with exactly one [up].
 */
class PanelKeys(
    private val down: (String) -> Unit,
    private val up: (String) -> Unit,
) {
    /** Tags of the keys currently held. */
    private val held = HashSet<String>()

    /** A button is pressed. Sends [down] only if the tag wasn't already held. */
    fun press(tag: String) {
        // A second press of a held tag, such as from another finger, sends no second down.
        if (held.add(tag)) down(tag)
    }

    /** A button is released. Sends [up] only if the tag was held. */
    fun release(tag: String) {
        if (held.remove(tag)) up(tag)
    }

    /**
     * Every held key, released.
     */
    fun releaseAll() {
        val tags = held.toList()
        held.clear()
        // Copied and cleared before any up is sent, so an up that presses or releases again never
        // changes the set being walked.
        tags.forEach(up)
    }
}
