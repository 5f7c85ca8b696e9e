package com.example

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.jvm.functions.Function2

/**
 * Icon button that opens and closes the role editor menu by flipping isEditRoleExpanded.
 */
internal class AdminSubTabUsersEditRoleIconButton(
    private val isEditRoleExpanded: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C4213@221943L44,4213@221922L199:MainActivity.kt#to5c3")
        // The body is skipped only when the low two bits of changed equal 2 (no input changed) and
        // the composer allows skipping. Otherwise it recomposes.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1274738817,
                    changed,
                    -1,
                    "com.example.AdminSubTabUsers.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:4213)"
                )
            }
            composer.startReplaceableGroup(1899850685)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            val expanded: MutableState<Boolean> = isEditRoleExpanded
            var onClick: Any? = composer.rememberedValue()
            // Remembered without keys, so the callback keeps the state object captured on first
            // composition.
            if (onClick == Composer.Companion.Empty) {
                // Toggles the role menu
                onClick = fun() {
                    expanded.value = !expanded.value
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()
            IconButton(
                onClick = onClick as () -> Unit,
                content = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_117$app_debug`()
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
