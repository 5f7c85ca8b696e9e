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
 * Icon button that toggles the role menu by flipping isRoleExpanded.
 */
internal class AdminSubTabUsersRoleIconButton(
    private val isRoleExpanded: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C3856@204074L36,3856@204053L199:MainActivity.kt#to5c3")
        // Recomposes unless the low two bits of changed equal 2 (inputs unchanged) and the
        // composer is skipping. In that case skipToGroupEnd keeps the previous output.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1455597002,
                    changed,
                    -1,
                    "com.example.AdminSubTabUsers.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:3856)"
                )
            }
            composer.startReplaceableGroup(196567058)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            val expanded: MutableState<Boolean> = isRoleExpanded
            var onClick: Any? = composer.rememberedValue()
            // Remembered with no keys, so a different isRoleExpanded passed later is not picked up
            // by this callback.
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
                content = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_98$app_debug`()
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
