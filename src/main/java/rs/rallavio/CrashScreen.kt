/*
 * Renders a crash report screen from values and callbacks passed in by the caller, holding no
 * state beyond scroll positions. CrashScreen measures the space it gets and either places Summary
 * and Details side by side or stacks them in one scrolling column. Summary shows the headline, the
 * optional game, GL context and error code lines, the full version and three buttons wired
 * straight to the callbacks. Details prints each key/value pair as one selectable line.
 */
package rs.rallavio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import rs.rallavio.ui.theme.RallavioTheme

/**
 * Crash report screen: summary and details side by side on wide layouts,
 * stacked in a single scrolling column otherwise.
 */
@Composable
fun CrashScreen(
    game: String?,
    code: String?,
    version: String,
    fullVersion: String,
    details: List<Pair<String, String>>,
    onReport: () -> Unit,
    onCopy: () -> Unit,
    onClose: () -> Unit,
) {
    Scaffold { innerPadding ->
        BoxWithConstraints(
            Modifier
                .padding(innerPadding)
                .fillMaxSize()
        ) {
            // Only a width strictly greater than the height counts as wide, so square space falls
            // to the stacked layout; for example 800×480 dp is wide and 480×800 dp is not.
            val wide = maxWidth > maxHeight
            if (wide) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 1.2 and 1.0 weights split the width left after the 16 dp gap about
                    // 55/45. Each pane has its own scroll state, so the two sides scroll
                    // independently.
                    Box(Modifier.weight(1.2f).verticalScroll(rememberScrollState())) {
                        Summary(
                            game = game,
                            code = code,
                            version = version,
                            fullVersion = fullVersion,
                            onReport = onReport,
                            onCopy = onCopy,
                            onClose = onClose,
                        )
                    }
                    Box(Modifier.weight(1.0f).verticalScroll(rememberScrollState())) {
                        Details(details)
                    }
                }
            } else {
                // heightIn(min = maxHeight) comes after verticalScroll, so the content is at least
                // as tall as the viewport. This lets CenterVertically center short content, while
                // taller content still scrolls; the 24 dp padding sits inside that minimum height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = maxHeight)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Summary(
                        game = game,
                        code = code,
                        version = version,
                        fullVersion = fullVersion,
                        onReport = onReport,
                        onCopy = onCopy,
                        onClose = onClose,
                    )
                    Details(details)
                }
            }
        }
    }
}

/**
 * Every line but the headline and the version line depends on its argument, so the column shrinks
 * when game or code is null.
 */
@Composable
private fun Summary(
    game: String?,
    code: String?,
    version: String,
    fullVersion: String,
    onReport: () -> Unit,
    onCopy: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.crashed),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        if (game != null) {
            Text(
                stringResource(R.string.crashed_game, game),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Whether the GL context message appears rests only on CrashReport.isGlContextEnd, which
        // is handed code even when it is null.
        if (CrashReport.isGlContextEnd(code)) {
            Text(
                stringResource(R.string.crashed_gl_context),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Wrapping the code and version lines in SelectionContainer lets the user select and copy
        // them by hand, separately from the copy button.
        SelectionContainer {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (code != null) {
                    Text(
                        stringResource(R.string.error_code, code, version),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The version line reuses the detail_line format with the detail_version label, so
                // it reads like the entries shown by Details.
                Text(
                    stringResource(
                        R.string.detail_line,
                        stringResource(R.string.detail_version),
                        fullVersion,
                    ),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // widthIn caps fillMaxWidth at 320 dp. In a 400 dp column the button is 320 dp wide; in a
        // narrower column it takes the full width, down to a minimum of 200 dp.
        Button(
            onClick = onReport,
            modifier = Modifier.widthIn(200.dp, 320.dp).fillMaxWidth(),
        ) {
            Text(stringResource(R.string.report_bug))
        }
        Row(
            modifier = Modifier.widthIn(200.dp, 320.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons have weight 1f, so they split the row's width equally after the 8 dp
            // gap.
            OutlinedButton(
                onClick = onCopy,
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.copy_details)) }
            OutlinedButton(
                onClick = onClose,
                modifier = Modifier.weight(1f),
            ) {
                Text(stringResource(R.string.close))
            }
        }
    }
}

/**
 * Each pair is formatted through detail_line as key and value, and anything longer than two lines
 * ends in an ellipsis. An empty list gives an empty column.
 */
@Composable
private fun Details(details: List<Pair<String, String>>) {
    SelectionContainer() {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            details.forEach {
                Text(
                    stringResource(R.string.detail_line, it.first, it.second),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Sample values for the layout preview: game is null and code is set, so the preview leaves out
 * the game line and shows the error code line.
 */
@Preview
@Composable
fun CrashScreenPreview() {
    RallavioTheme {
        CrashScreen(
            game = null,
            code = "abc",
            version = "r3013dc",
            fullVersion = "rallavio 0.2.0 (r3013dc) (abc)",
            details = listOf("Handled" to "true", "Gl.type" to "Egl"),
            onReport = {},
            onCopy = {},
            onClose = {},
        )
    }
}
