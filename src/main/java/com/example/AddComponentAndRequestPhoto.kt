/*
 * Adds the registered component picked in the dropdown to the running selection, then requests a
 * photo of that same component. The class is a no-argument callback that captures the UI state
 * holders and both launchers, so each call reads their current values.
 * `selectedRegisteredComponent` is different: it is fixed when the callback is built. Validation
 * runs first, and either failure stops with a toast. Only after the selection, the text field and
 * the answer state are updated are the launchers, photo state holders, demand and component handed
 * to `requestComponentPhoto`.
 */
package com.example

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.firebase.RemoteTechnicalDemand
import java.io.File

internal class AddComponentAndRequestPhoto(
    private val context: Context,
    private val selectedRegisteredComponent: String?,
    private val demand: RemoteTechnicalDemand,
    private val selectedComponent: MutableState<String>,
    private val showComponentDropdown: MutableState<Boolean>,
    private val selectedComponents: MutableState<List<String>>,
    private val componentAnswer: MutableState<String>,
    private val componentCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val componentPhotoDemand: MutableState<RemoteTechnicalDemand?>,
    private val componentPhotoDemandId: MutableState<String?>,
    private val componentPhotoName: MutableState<String?>,
    private val componentPhotoNameSaved: MutableState<String?>,
    private val componentCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val componentPhotoTempFile: MutableState<File?>,
    private val componentPhotoTempPath: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Checks the typed text before the resolved component, so an empty field gets the more
        // basic message.
        if (selectedComponent.value.isBlank()) {
            Toast.makeText(context, "Selecione um componente.", Toast.LENGTH_SHORT).show()
            return
        }
        // Null means the typed text did not match a registered component. Reopening the dropdown
        // lets the user choose a valid entry instead.
        if (selectedRegisteredComponent == null) {
            Toast.makeText(context, "Selecione um componente cadastrado.", Toast.LENGTH_SHORT).show()
            showComponentDropdown.value = true
            return
        }
        // Trimming before `distinct` makes variants of one name collapse, keeping first-seen
        // order. For example, `["A", " B"]` plus `"B "` trims to `["A", "B", "B"]` and ends as
        // `["A", "B"]`.
        val updatedComponents = (selectedComponents.value + selectedRegisteredComponent)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // 1) Adiciona o componente escolhido à seleção
        selectedComponents.value = updatedComponents
        // Clears the input once the component is in the list, so a second call without new input
        // stops at the blank check.
        selectedComponent.value = ""
        // Marks the component question as answered `"sim"` because at least one component is now
        // selected.
        componentAnswer.value = "sim"

        // 2) Dispara a câmera para o PRÓPRIO componente escolhido
        requestComponentPhoto(
            context,
            componentCameraPermissionLauncher,
            componentPhotoDemand,
            componentPhotoDemandId,
            componentPhotoName,
            componentPhotoNameSaved,
            componentCameraLauncher,
            componentPhotoTempFile,
            componentPhotoTempPath,
            demand,
            selectedRegisteredComponent
        )
    }
}
