/*
 * Lets the user pick a movie by typing an address or through the system document picker, and hands
 * the chosen Uri to one callback. SelectSwfRoute only forwards its callback to SelectSwfScreen.
 * SelectSwfScreen keeps the typed text in a UrlState that also survives recreation, and both the
 * Open URL button and the picker's result end in onSwfSelected. The two previews render the screen
 * with a remembered no-op callback, once bare and once on a Surface.
 */
package rs.rallavio

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/** The launcher's only route: a chosen SWF goes to [openSwf]. */
@Composable
fun SelectSwfRoute(openSwf: (Uri) -> Unit) {
    SelectSwfScreen(onSwfSelected = openSwf)
}

/** A URL field with "Open URL", and "Select a SWF" through the system document picker. */
@Composable
fun SelectSwfScreen(onSwfSelected: (Uri) -> Unit) {
    // Created once per composition; the field writes its text here, and the Open URL button reads
    // it only when clicked.
    val urlState = remember { UrlState() }
    // The typed address outlives recreation: the saver restores it into urlState.
    rememberSaveable(saver = textFieldStateSaver(urlState)) { urlState }
    // The picker returns null when the user backs out, and then nothing is opened.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(onSwfSelected)
    }
    // Spacing the children 16 dp apart with CenterVertically keeps the field and buttons together
    // as one centered group.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Focusing the field sets isFocusedDirty, and nothing here clears it again.
        OutlinedTextField(
            value = urlState.text,
            onValueChange = { urlState.text = it },
            label = {
                Text(
                    text = stringResource(R.string.url),
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) urlState.isFocusedDirty = true },
        )
        // Spaces around the address are trimmed before parsing, so a pasted address with a
        // trailing space still opens.
        Button(onClick = { onSwfSelected(Uri.parse(urlState.text.trim())) }) {
            Text(
                text = stringResource(R.string.open_url),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Button(onClick = { picker.launch(arrayOf("*/*")) }) {
            Text(stringResource(R.string.select_a_swf))
        }
    }
}

@Preview
@Composable
fun SelectSwfScreenPreview() {
    SelectSwfScreen(remember<(Uri) -> Unit> { {} })
}

@Preview
@Composable
fun SelectSwfScreenSurfacePreview() {
    Surface { SelectSwfScreenPreview() }
}
