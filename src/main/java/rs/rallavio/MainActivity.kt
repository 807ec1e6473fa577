/*
 * Shows the Compose navigation host under the app theme. When a SWF is picked there, it starts
 * PlayerActivity with that Uri as the intent's data. If the CPU check fails, it shows a long toast
 * and starts nothing.
 */
package rs.rallavio

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import rs.rallavio.ui.theme.RallavioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            RallavioTheme {
                // The picker's Uri reaches openSwf only through this lambda, so the host itself
                // never starts activities.
                RallavioNavHost(
                    openSwf = { openSwf(it) },
                )
            }
        }
    }

    /**
     * Hand a SWF to the player.
     */
    private fun openSwf(uri: Uri) {
        // The player needs NEON; refuse early on devices without it.
        if (!CpuCheck.neonOk) {
            Toast.makeText(this, R.string.unsupported_device_cpu, Toast.LENGTH_LONG).show()
            return
        }
        startActivity(Intent(this, PlayerActivity::class.java).apply { data = uri })
    }
}
