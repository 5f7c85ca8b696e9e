package com.example

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.database.FieldCheckUser
import com.example.database.UserRole

import kotlin.jvm.functions.Function3

/**
 * Entries of the role dropdown. Each entry writes its role into editUserRole and closes the menu
 * by setting isEditRoleExpanded to false.
 */
internal class AdminSubTabUsersDropdownMenu(
    private val currentUser: State<FieldCheckUser?>,
    private val editUserRole: MutableState<UserRole>,
    private val isEditRoleExpanded: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        dropdownMenuScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C4235@223124L164,4233@222979L339,4242@223476L166,4240@223347L325:MainActivity.kt#to5c3"
        )
        // Recomposition is skipped only when changed masked with 17 equals 16 and the composer is
        // skipping. In that case skipToGroupEnd keeps the previous entries.
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1933184253,
                    changed,
                    -1,
                    "com.example.AdminSubTabUsers.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:4224)"
                )
            }
            // This group wraps the conditional entry, so showing or hiding it does not shift the
            // remembered callbacks of the entries after it.
            composer.startReplaceableGroup(1899868047)
            sourceInformation(composer, "4227@222704L182,4225@222553L367")
            // Only a super admin may grant the super admin role
            if (currentUser.value
                    ?.role == UserRole.SUPER_ADMIN
            ) {
                val superAdminRole: MutableState<UserRole> = editUserRole
                val superAdminExpanded: MutableState<Boolean> = isEditRoleExpanded
                composer.startReplaceableGroup(1899875175)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                var onSuperAdminClick: Any? = composer.rememberedValue()
                // No keys: the remembered callback keeps the states captured when it was first
                // created, even if different ones are passed later.
                if (onSuperAdminClick == Composer.Companion.Empty) {
                    onSuperAdminClick = fun() {
                        superAdminRole.value = UserRole.SUPER_ADMIN
                        // Picking a role and closing the menu happen in the same click, so the
                        // menu never stays open after a choice.
                        superAdminExpanded.value = false
                    }
                    composer.updateRememberedValue(onSuperAdminClick)
                }
                composer.endReplaceableGroup()
                DropdownMenuItem(
                    text = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_118$app_debug`(),
                    onClick = onSuperAdminClick as () -> Unit
                )
            }
            composer.endReplaceableGroup()
            // ADMIN and TECNICO are offered to every viewer, whatever the current user's role.
            val adminRole: MutableState<UserRole> = editUserRole
            val adminExpanded: MutableState<Boolean> = isEditRoleExpanded
            composer.startReplaceableGroup(1899888597)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            var onAdminClick: Any? = composer.rememberedValue()
            if (onAdminClick == Composer.Companion.Empty) {
                onAdminClick = fun() {
                    adminRole.value = UserRole.ADMIN
                    adminExpanded.value = false
                }
                composer.updateRememberedValue(onAdminClick)
            }
            composer.endReplaceableGroup()
            DropdownMenuItem(
                text = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_119$app_debug`(),
                onClick = onAdminClick as () -> Unit
            )
            val tecnicoRole: MutableState<UserRole> = editUserRole
            val tecnicoExpanded: MutableState<Boolean> = isEditRoleExpanded
            composer.startReplaceableGroup(1899899863)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            var onTecnicoClick: Any? = composer.rememberedValue()
            if (onTecnicoClick == Composer.Companion.Empty) {
                onTecnicoClick = fun() {
                    tecnicoRole.value = UserRole.TECNICO
                    tecnicoExpanded.value = false
                }
                composer.updateRememberedValue(onTecnicoClick)
            }
            composer.endReplaceableGroup()
            DropdownMenuItem(
                text = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_120$app_debug`(),
                onClick = onTecnicoClick as () -> Unit
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
