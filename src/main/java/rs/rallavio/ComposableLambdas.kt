/*
 * Keeps composable lambdas as stored values, grouped per screen: text labels and previews that
 * render CrashScreen and SelectSwfScreen. Each label reads its string resource at composition, so
 * the text follows the current resources. Previews feed fixed sample values and callbacks that do
 * nothing.
 */
package rs.rallavio

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal object ComposableLambdas {
    internal object CrashScreenKt {
        /**
         * The RowScope receiver means these labels can only be passed where a RowScope content
         * lambda is expected.
         */
        internal val reportBugLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.report_bug))
        }

        /**
         * maxLines = 1 keeps the label on one line when the row is narrow; extra text is cut
         * rather than wrapped.
         */
        internal val copyDetailsLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.copy_details),
                maxLines = 1,
            )
        }

        internal val closeLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.close),
                maxLines = 1,
            )
        }

        /**
         * Renders the crash screen with sample label-value details; each callback is remembered
         * once, so recompositions pass the same no-op instance.
         */
        internal val preview: @Composable () -> Unit = {
            val details = listOf<Pair<String, String>>(
                "ABI" to "arm64-v8a",
                "Device" to "Asus ASUS_X01BD",
                "Android" to "9 (API 28)",
                "SoC" to "qcom · sdm660",
                "GPU" to "Adreno (TM) 512 · OpenGL ES 3.2 V@331.0",
                "RAM" to "3.7 GB",
                "Screen" to "1080x2280 · 403 dpi · 60 Hz",
                "WebView" to "130.0.6723.107",
                "Settings" to "D1L1M0",
            )
            val onSendErrorReport = remember<() -> Unit> { {} }
            val onCopyToClipboard = remember<() -> Unit> { {} }
            val onClose = remember<() -> Unit> { {} }
            CrashScreen(
                "AdventureQuest Worlds",
                "N11-GLESv2_adreno",
                "2.1.3",
                "2.1.3 (2610252) · a1b2c3d",
                details,
                onSendErrorReport,
                onCopyToClipboard,
                onClose,
            )
        }
    }

    internal object SelectSwfScreenKt {
        /**
         * Unlike the other labels it has no RowScope receiver, so it fits a plain composable slot.
         */
        internal val urlLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.url),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        internal val openUrlLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.open_url),
                style = MaterialTheme.typography.titleSmall,
            )
        }

        internal val selectSwfLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.select_a_swf))
        }

        /**
         * The remembered no-op callback means selecting a file in the preview has no effect.
         */
        internal val preview: @Composable () -> Unit = {
            val onSwfSelected = remember<(Uri) -> Unit> { {} }
            SelectSwfScreen(onSwfSelected)
        }

        /**
         * Wrapping in Surface gives the preview the theme's surface background and content color
         * behind it.
         */
        internal val surfacePreview: @Composable () -> Unit = {
            Surface(content = preview)
        }
    }
}
