@file:JvmName("RectManagerMatrixKt")

package androidx.compose.ui.spatial

import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.unit.IntOffset

/**
 * Bit 1 clear means the upper 3x3 part differs from the identity, which includes a short array
 * that gives 0.
 */
private val Int.hasNonTranslationComponents
    get() = this and 0b10 == 0

/**
 * True only when both bits are set: upper 3x3 identity and no translation.
 */
private val Int.isIdentity
    get() = this == 0b11

@Suppress("NOTHING_TO_INLINE")
internal inline fun Boolean.toInt() = if (this) 1 else 0

private fun IntOffset.isSet() = this != IntOffset.Max

/**
 * Bit 1 is set when the upper 3x3 part of the matrix is the identity, bit 0 when the matrix has no
 * translation. Arrays shorter than 16 values give 0.
 */
private fun Matrix.analyzeComponents(): Int {
    if (values.size < 16) return 0

    val identity1 =
        (values[0] == 1.0f).toInt() and
                (values[1] == 0.0f).toInt() and
                (values[2] == 0.0f).toInt() and
                (values[4] == 0.0f).toInt() and
                (values[5] == 1.0f).toInt() and
                (values[6] == 0.0f).toInt() and
                (values[8] == 0.0f).toInt() and
                (values[9] == 0.0f).toInt() and
                (values[10] == 1.0f).toInt()

    val identity2 =
        (values[12] == 0.0f).toInt() and
                (values[13] == 0.0f).toInt() and
                (values[14] == 0.0f).toInt() and
                (values[15] == 1.0f).toInt()

    // Example: pure translation gives identity1 = 1 and identity2 = 0, so the result is 0b10.
    return (identity1 shl 1) or identity2
}
