/*
 * Renders a searchable component picker inside an exposed dropdown box: a text field bound to the
 * search text, and a menu that lists the filtered components. The text field and the menu share
 * the showComponentDropdown state, which drives both the trailing arrow and whether the menu is
 * open. The selection, answer and photo states are not read or written here; they pass straight
 * through to ComponentDropdownMenuContent, which builds the menu rows.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.firebase.RemoteTechnicalDemand
import java.io.File

/**
 * Opt-in is needed because ExposedDropdownMenuBoxScope and menuAnchor are experimental Material 3
 * APIs. Being an extension on that scope is what makes menuAnchor and ExposedDropdownMenu
 * available, so this must be called inside an ExposedDropdownMenuBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ComponentDropdownMenuBoxContent(
    selectedComponent: MutableState<String>,
    showComponentDropdown: MutableState<Boolean>,
    filteredComponents: List<String>,
    selectedComponents: MutableState<List<String>>,
    componentAnswer: MutableState<String>,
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
    // The field shows selectedComponent as the search text, and menuAnchor ties the menu's
    // position to this field. The trailing icon reads showComponentDropdown, so the arrow flips
    // together with the menu.
    OutlinedTextField(
        value = selectedComponent.value,
        onValueChange = remember(selectedComponent, showComponentDropdown) {
            // remember keeps one action instance per pair of state objects, so recomposition hands
            // the field the same callback instead of building a new one each time.
            ComponentAnswerChangeAction(selectedComponent, showComponentDropdown)
        },
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        label = { Text("Componente") },
        placeholder = { Text("Selecione um componente") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showComponentDropdown.value) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
    // The menu's expanded flag reads the same state as the trailing icon. Dismissal, such as a tap
    // outside the menu, goes to a DropdownToggleAction that is remembered on showComponentDropdown
    // alone.
    ExposedDropdownMenu(
        expanded = showComponentDropdown.value,
        onDismissRequest = remember(showComponentDropdown) { DropdownToggleAction(showComponentDropdown) }
    ) {
        ComponentDropdownMenuContent(
            filteredComponents = filteredComponents,
            showComponentDropdown = showComponentDropdown,
            selectedComponents = selectedComponents,
            componentAnswer = componentAnswer,
            selectedComponent = selectedComponent,
            context = context,
            componentPhotoDemandId = componentPhotoDemandId,
            componentPhotoNameSaved = componentPhotoNameSaved,
            componentPhotoTempPath = componentPhotoTempPath,
            componentCameraLauncher = componentCameraLauncher,
            componentCameraPermissionLauncher = componentCameraPermissionLauncher,
            demand = demand,
            componentPhotoDemand = componentPhotoDemand,
            componentPhotoName = componentPhotoName,
            componentPhotoTempFile = componentPhotoTempFile
        )
    }
}
