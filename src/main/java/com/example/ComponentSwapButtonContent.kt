/*
 * Renders the save button of the component picker. On click it either starts a photo for a newly
 * chosen component or, once every listed component has a photo, saves the component exchange. The
 * click rejects an empty selection, then rejects typed text that did not resolve to a registered
 * component. Next it merges the resolved component into the list and branches on
 * `componentPhotoCountByComponent`. The count and path maps, the options and
 * `selectedRegisteredComponent` are fixed at construction, so a click sees the values from the
 * last composition. A successful save also hides the picker through `showComponentPicker`.
 */
package com.example

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.firebase.RemoteTechnicalDemand
import com.example.ui.FieldCheckViewModel
import java.io.File

internal class ComponentSwapButtonContent(
    private val selectedComponents: MutableState<List<String>>,
    private val selectedComponent: MutableState<String>,
    private val context: Context,
    private val selectedRegisteredComponent: String?,
    private val showComponentDropdown: MutableState<Boolean>,
    private val componentPhotoCountByComponent: Map<String, Int>,
    private val componentAnswer: MutableState<String>,
    private val componentPhotoDemandId: MutableState<String?>,
    private val componentPhotoNameSaved: MutableState<String?>,
    private val componentPhotoTempPath: MutableState<String?>,
    private val componentCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val componentCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val demand: RemoteTechnicalDemand,
    private val viewModel: FieldCheckViewModel,
    private val componentPhotoPathsByComponent: Map<String, List<String>>,
    private val showComponentPicker: MutableState<Boolean>,
    private val componentOptions: List<String>,
    private val componentPhotoDemand: MutableState<RemoteTechnicalDemand?>,
    private val componentPhotoName: MutableState<String?>,
    private val componentPhotoTempFile: MutableState<File?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The button is disabled while `componentOptions` is empty, so the click logic assumes
        // options exist.
        Button(
            onClick = {
                if (selectedComponents.value.isEmpty() && selectedComponent.value.isBlank()) {
                    Toast.makeText(context, "Adicione pelo menos um componente.", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                if (selectedComponent.value.isNotBlank() && selectedRegisteredComponent == null) {
                    Toast.makeText(context, "Selecione um componente cadastrado.", Toast.LENGTH_SHORT).show()
                    showComponentDropdown.value = true
                    return@Button
                }
                val finalComponents = if (selectedRegisteredComponent == null) {
                    selectedComponents.value
                } else {
                    (selectedComponents.value + selectedRegisteredComponent).distinct()
                }
                if (selectedRegisteredComponent != null && photosForSelectedComponent(componentPhotoCountByComponent, selectedRegisteredComponent) == 0) {
                    // Já dispara a câmera para o próprio componente escolhido.
                    selectedComponents.value = finalComponents
                    // The list update, field clear and answer change happen before the camera
                    // request, so the new component stays selected whether or not a photo is
                    // taken.
                    selectedComponent.value = ""
                    componentAnswer.value = "sim"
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
                    // The toast is shown right after the camera request, telling the user which
                    // component the photo is for.
                    Toast.makeText(context, "Tire uma foto do componente ${selectedRegisteredComponent}.", Toast.LENGTH_SHORT).show()
                } else {
                    // Checks in list order, so only the first component without photos is
                    // reported. State is left untouched, and a component just resolved in this
                    // click is not yet added to the list.
                    val missingComponentPhoto = finalComponents.firstOrNull { photosForSelectedComponent(componentPhotoCountByComponent, it) == 0 }
                    if (missingComponentPhoto != null) {
                        Toast.makeText(context, "Tire pelo menos uma foto do componente ${missingComponentPhoto}.", Toast.LENGTH_LONG).show()
                    } else {
                        // State is committed only here, after every component in `finalComponents`
                        // has at least one photo.
                        selectedComponents.value = finalComponents
                        selectedComponent.value = ""
                        componentAnswer.value = "sim"
                        // Saves the demand with the exchange flag `true`, the final list and the
                        // photo paths map captured at construction.
                        viewModel.saveDemandComponentExchange(demand, true, finalComponents, componentPhotoPathsByComponent)
                        // Closes the picker only after a successful save, so failed checks leave
                        // it open for correction.
                        showComponentPicker.value = false
                        Toast.makeText(context, "Troca de componentes registrada.", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            enabled = componentOptions.isNotEmpty(),
            content = componentButtonLabel()
        )
    }
}

/**
 * Builds the button content as a `RowScope` lambda holding the fixed label text.
 */
private fun componentButtonLabel(): @Composable RowScope.() -> Unit = { Text("Salvar troca") }
