/*
 * Handles a click on a component row. As a function object it can be passed directly as an
 * onClick, and each call updates the shared selection state before handing off to
 * requestComponentPhoto with the same demand and component.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.firebase.RemoteTechnicalDemand
import java.io.File

/**
 * Adds the picked component to the selection, answers "sim", resets the search field,
 * closes the dropdown and then asks for a photo of the component.
 */
internal class ComponentSelectedAction(
    private val component: String,
    private val demand: RemoteTechnicalDemand,
    private val selectedComponents: MutableState<List<String>>,
    private val componentAnswer: MutableState<String>,
    private val selectedComponent: MutableState<String>,
    private val showComponentDropdown: MutableState<Boolean>,
    private val context: Context,
    private val componentCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val componentPhotoDemand: MutableState<RemoteTechnicalDemand?>,
    private val componentPhotoDemandId: MutableState<String?>,
    private val componentPhotoName: MutableState<String?>,
    private val componentPhotoNameSaved: MutableState<String?>,
    private val componentCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val componentPhotoTempFile: MutableState<File?>,
    private val componentPhotoTempPath: MutableState<String?>
) : () -> Unit {
    /**
     * The state writes happen before the photo request, so the selection, the answer and the
     * closed menu are already in state when requestComponentPhoto runs.
     */
    override fun invoke() {
        // For example, the list ["Motor ", "Bomba"] plus "Motor" becomes ["Motor", "Bomba",
        // "Motor"] after trimming, then ["Motor", "Bomba"] after distinct. The order of first
        // appearance is kept, a blank component is dropped, and earlier entries are trimmed again
        // as well.
        val updated = (selectedComponents.value + component)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        selectedComponents.value = updated
        componentAnswer.value = "sim"
        // This empties the text field, so the search text does not keep the name that was just
        // picked.
        selectedComponent.value = ""
        showComponentDropdown.value = false
        requestComponentPhoto(
            context = context,
            permissionLauncher = componentCameraPermissionLauncher,
            componentPhotoDemand = componentPhotoDemand,
            componentPhotoDemandId = componentPhotoDemandId,
            componentPhotoName = componentPhotoName,
            componentPhotoNameSaved = componentPhotoNameSaved,
            cameraLauncher = componentCameraLauncher,
            componentPhotoTempFile = componentPhotoTempFile,
            componentPhotoTempPath = componentPhotoTempPath,
            demand = demand,
            component = component
        )
    }
}
