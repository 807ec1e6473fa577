package rs.rallavio

import android.app.Application

/** Hook run at app start; does nothing here. */
internal object StoreHooks {
    fun onAppStart(app: Application) {}
}
