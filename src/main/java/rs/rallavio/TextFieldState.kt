package rs.rallavio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

/** A text field's text, checked by [validator], with [errorFor] naming what is wrong with it. */
open class TextFieldState(val validator: (String) -> Boolean, val errorFor: (String) -> String) {
    var text by mutableStateOf("")

    /** Set once the field has had the focus, so an error shows only after the user was there. */
    var isFocusedDirty by mutableStateOf(false)
}

// Saves the text and the focused-dirty flag, and restores them into the given state.
fun textFieldStateSaver(state: TextFieldState): Saver<TextFieldState, Any> = listSaver(save = {
    listOf(it.text, it.isFocusedDirty) }, restore = { (text, focused) ->
    state.text = text as String; state.isFocusedDirty = focused as Boolean; state
})
