package rs.rallavio

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

// Saves the text and the focused-dirty flag, and restores them into the given state.
fun textFieldStateSaver(state: TextFieldState): Saver<TextFieldState, Any> = listSaver(save = {
    listOf(it.text, it.isFocusedDirty) }, restore = { (text, focused) ->
    state.text = text as String; state.isFocusedDirty = focused as Boolean; state
})
