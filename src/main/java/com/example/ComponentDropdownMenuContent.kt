/*
 * Fills the open component menu with one row per filtered component, or with a single disabled row
 * when the filter leaves nothing. Each enabled row gets a ComponentSelectedAction bound to its
 * component name and to the shared selection, answer and photo states, so clicking a row records
 * that component and starts its photo request. The menu's open state is passed down so that both
 * kinds of row can act on it.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.firebase.RemoteTechnicalDemand
import java.io.File

/**
 * The ColumnScope receiver matches the content lambda of ExposedDropdownMenu, which is where this
 * is called from.
 */
@Composable
internal fun ColumnScope.ComponentDropdownMenuContent(
    filteredComponents: List<String>,
    showComponentDropdown: MutableState<Boolean>,
    selectedComponents: MutableState<List<String>>,
    componentAnswer: MutableState<String>,
    selectedComponent: MutableState<String>,
    context: Context,
    componentPhotoDemandId: MutableState<String?>,
    componentPhotoNameSaved: MutableState<String?>,
    componentPhotoTempPath: MutableState<String?>,
    componentCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    componentCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    demand: RemoteTechnicalDemand,
    componentPhotoDemand: MutableState<RemoteTechnicalDemand?>,
    componentPhotoName: MutableState<String?>,
    componentPhotoTempFile: MutableState<File?>
) {
    // An empty list is the only case that renders the placeholder. With one or more names, the
    // loop below renders exactly one row per name, in list order, with duplicates included.
    if (filteredComponents.isEmpty()) {
        // Disabled placeholder entry shown when nothing matches the search
        DropdownMenuItem(
            text = { Text("Nenhum componente encontrado") },
            onClick = remember(showComponentDropdown) { DropdownDismissAction(showComponentDropdown) },
            enabled = false
        )
    } else {
        for (component in filteredComponents) {
            // Inside the loop, remembered values follow the row's position. Because component is
            // one of the keys, a row whose name changes after the list is filtered or reordered
            // rebuilds its action instead of keeping one bound to the name that was previously at
            // that position.
            DropdownMenuItem(
                text = { Text(component) },
                onClick = remember(
                    selectedComponents,
                    component,
                    componentAnswer,
                    selectedComponent,
                    showComponentDropdown,
                    context,
                    componentPhotoDemandId,
                    componentPhotoNameSaved,
                    componentPhotoTempPath,
                    componentCameraLauncher,
                    componentCameraPermissionLauncher,
                    demand
                ) {
                    // The action receives the row's name, every shared state and both launchers.
                    // It is constructed again only when a key changes, and it is invoked on each
                    // click of the row.
                    ComponentSelectedAction(
                        component = component,
                        demand = demand,
                        selectedComponents = selectedComponents,
                        componentAnswer = componentAnswer,
                        selectedComponent = selectedComponent,
                        showComponentDropdown = showComponentDropdown,
                        context = context,
                        componentCameraPermissionLauncher = componentCameraPermissionLauncher,
                        componentPhotoDemand = componentPhotoDemand,
                        componentPhotoDemandId = componentPhotoDemandId,
                        componentPhotoName = componentPhotoName,
                        componentPhotoNameSaved = componentPhotoNameSaved,
                        componentCameraLauncher = componentCameraLauncher,
                        componentPhotoTempFile = componentPhotoTempFile,
                        componentPhotoTempPath = componentPhotoTempPath
                    )
                }
            )
        }
    }
}
