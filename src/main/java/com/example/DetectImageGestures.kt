package com.example

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectImageGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
        // Example: scale 4 with zoom 2 gives 8, clamped to 5. Shrinking below 1 snaps to 1 and
        // clears the offset.
        if (scale.value == 1f) {
            offset.value = Offset.Zero
        } else {
            offset.value += pan
        }
    }
}
