package rs.rallavio

/** Whether a reload after a purchase is pending. */
object PurchaseReload {
    /**
     * Volatile so a write on one thread is seen by reads on others.
     */
    @Volatile
    var pending: Boolean = false
}
