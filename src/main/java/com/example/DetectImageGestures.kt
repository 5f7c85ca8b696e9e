/*
 * Shows a stored photo in a dialog that can be pinch-zoomed and dragged. The composable holds
 * scale and offset in remembered state. The gesture handler writes that state, and graphicsLayer
 * reads it, so the image moves without relayout.
 */
package com.example

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

private suspend fun PointerInputScope.detectImageGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
        // At scale 1 the offset is reset, so the image re-centres and can't be panned at normal
        // size.
        if (scale.value == 1f) {
            offset.value = Offset.Zero
        } else {
            offset.value += pan
        }
    }
}

/** A photo in a dialog, pinch-zoomed and panned through [detectImageGestures]; a tap outside closes it. */
@Composable
internal fun ImageZoomDialog(path: String, onDismiss: () -> Unit) {
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Decoding is keyed on path, so it repeats only when the path changes. decodeFile returns null
    // for a missing or undecodable file, which is handled below.
    val bitmap = remember(path) { BitmapFactory.decodeFile(path) }
    Dialog(onDismissRequest = onDismiss) {
        Surface {
            if (bitmap == null) {
                Text("Foto indisponível neste aparelho.", Modifier.padding(24.dp))
            } else {
                Image(
                    bitmap.asImageBitmap(),
                    contentDescription = "Foto ampliada",
                    modifier = Modifier
                        .pointerInput(Unit) { detectImageGestures(scale, offset) }
                        .graphicsLayer(
                            scaleX = scale.value,
                            scaleY = scale.value,
                            translationX = offset.value.x,
                            translationY = offset.value.y
                        )
                )
            }
        }
    }
}
