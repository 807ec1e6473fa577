package rs.rallavio

/**
 * Tracks whether the surface is being renewed when it gets destroyed.
 */
class SurfaceRenewal {

    /** Whether the last request was answered with a valid surface. */
    private var renewing = false

    /** Records whether the surface is valid and returns it. */
    fun ask(surfaceValid: Boolean): Boolean {
        // An invalid answer clears any earlier pending renewal.
        renewing = surfaceValid
        return surfaceValid
    }

    /** Returns whether a renewal was pending, and clears it. */
    fun destroyed(): Boolean {
        // A second destroy without a new ask reports no renewal.
        val was = renewing
        renewing = false
        return was
    }
}
