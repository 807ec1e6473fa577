package rs.rallavio

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Toast

/**
 * The player: hands the movie in its intent's data to the native core, shows the core's warm-up,
 * and passes it the memory pressure and the system proxy.
 */
class PlayerActivity : Activity() {
    private var warmUp: WarmUpScreen? = null
    private var memory: MemoryPressure? = null
    private var proxy: SystemProxy.Watcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val movie = intent.data?.toString()
        if (movie == null) {
            Toast.makeText(this, R.string.player_no_movie, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        CrashReport.game = movie
        // Caches of an older engine may not fit this one: cleared before the core starts.
        EngineCache.wipeOnNewVersion(this)
        nativeOpen(movie)
        memory = MemoryPressure(this) { level, reason ->
            Log.i("rallavio", "Memory level $level: $reason")
            nativeMemoryLevel(level)
        }.apply {
            logDevice()
            check()
        }
        proxy = SystemProxy.Watcher(this) { nativeProxy(it.proxy, it.exclusions) }.apply { start() }
        warmUp = WarmUpScreen(this, ::nativeWarmUp).apply { start() }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        memory?.onTrimMemory(level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        memory?.onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        memory?.stop()
    }

    override fun onDestroy() {
        warmUp?.stop()
        proxy?.stop()
        CrashReport.game = null
        super.onDestroy()
    }

    companion object {
        init {
            System.loadLibrary("rallavio_android")
        }

        /** Loads the movie at this address (a URL or a content URI). */
        @JvmStatic
        private external fun nativeOpen(movie: String)

        /** The warm-up's progress, packed as [WarmUpReading.decode] reads it. */
        @JvmStatic
        private external fun nativeWarmUp(): Long

        /** A [MemoryPressure] level for the engine to keep its footprint to. */
        @JvmStatic
        private external fun nativeMemoryLevel(level: Int)

        @JvmStatic
        private external fun nativeProxy(proxy: String?, exclusions: String)
    }
}
