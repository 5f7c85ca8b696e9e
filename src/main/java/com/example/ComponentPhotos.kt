/*
 * Starts the camera for a photo of one component of a technical demand, and sorts out the
 * component photos already taken. requestComponentPhoto writes the demand and component into the
 * caller's Compose state and picks a timestamped JPEG in a per-demand folder from picturesAppDir.
 * It then opens the camera on that file's FileProvider URI, or asks for the camera permission
 * instead. The lookups find a component's photos or photo count by exact name first, then ignoring
 * case. mergeComponentPhotoMaps folds several component-to-paths maps into one.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.firebase.RemoteTechnicalDemand
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A folder under the app's files, where the ".photos" FileProvider paths reach. */
internal fun picturesAppDir(context: Context, name: String): File =
    File(File(context.filesDir, "Pictures"), name).apply { mkdirs() }

/**
 * Notes which demand and component the next photo belongs to, makes its file and FileProvider
 * URI, then opens the camera, or asks for the camera permission first.
 */
internal fun requestComponentPhoto(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    componentPhotoDemand: MutableState<RemoteTechnicalDemand?>,
    componentPhotoDemandId: MutableState<String?>,
    componentPhotoName: MutableState<String?>,
    componentPhotoNameSaved: MutableState<String?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    componentPhotoTempFile: MutableState<File?>,
    componentPhotoTempPath: MutableState<String?>,
    demand: RemoteTechnicalDemand,
    component: String
) {
    // All the state is written before either launcher call, so the demand, component and file are
    // already in place when the camera or permission request starts.
    componentPhotoDemand.value = demand
    componentPhotoDemandId.value = demand.id
    componentPhotoName.value = component
    componentPhotoNameSaved.value = component
    // The stamp only goes down to the second, so two photos of one demand taken within the same
    // second get the same file name.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    // The photo goes to Pictures/componentes_<demand id> under filesDir, and picturesAppDir's
    // mkdirs() creates that folder if it is missing.
    val file = File(picturesAppDir(context, "componentes_${demand.id}"), "componente_${demand.id}_$stamp.jpg")
    componentPhotoTempFile.value = file
    componentPhotoTempPath.value = file.absolutePath
    // The authority must be the package name plus ".photos". getUriForFile throws
    // IllegalArgumentException for a file outside the provider's configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.photos", file)
    // When the permission is missing, only the permission request is launched, and the camera does
    // not open in this call.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        cameraLauncher.launch(uri)
    } else {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * A blank path is rejected before the disk is touched, and isFile is false both for a missing path
 * and for a directory.
 */
internal fun isValidPhotoPath(path: String): Boolean = path.isNotBlank() && File(path).isFile

/** Photo count of a component: exact name first, then ignoring case. */
internal fun photosForSelectedComponent(photoCountByComponent: Map<String, Int>, component: String): Int =
    photoCountByComponent[component]
        ?: photoCountByComponent.entries.firstOrNull { it.key.equals(component, ignoreCase = true) }?.value
        ?: 0

// Exact key first, then a case-insensitive match.
internal fun componentPhotosForName(
    photosByComponent: Map<String, List<String>>,
    componentName: String
): List<String> {
    // With {"Bomba": [a]}, asking for "bomba" misses the exact key and then matches ignoring case,
    // giving [a]. A name with no match at all gives an empty list.
    return photosByComponent[componentName]
        ?: photosByComponent.entries.firstOrNull { it.key.equals(componentName, ignoreCase = true) }?.value.orEmpty()
}

/**
 * Later maps add to the lists of earlier ones, and keys keep the order in which they were first
 * seen.
 */
internal fun mergeComponentPhotoMaps(vararg maps: Map<String, List<String>>): Map<String, List<String>> {
    val merged = linkedMapOf<String, MutableList<String>>()
    maps.forEach { source ->
        source.forEach { (component, paths) ->
            val cleanComponent = component.trim()
            // Blank component names are skipped, and return@forEach leaves only this entry.
            if (cleanComponent.isBlank()) return@forEach
            // The first spelling seen wins: "Bomba" followed by " BOMBA " puts both path lists
            // under "Bomba".
            val key = merged.keys.firstOrNull { it.equals(cleanComponent, ignoreCase = true) } ?: cleanComponent
            val cleanPaths = paths.map { it.trim() }.filter { it.isNotBlank() }
            // An entry whose paths are all blank adds no key.
            if (cleanPaths.isNotEmpty()) {
                merged.getOrPut(key) { mutableListOf() }.addAll(cleanPaths)
            }
        }
    }
    // distinct() drops repeated paths and keeps the first occurrence of each, in order.
    return merged.mapValues { (_, paths) -> paths.distinct() }
        .filterValues { paths -> paths.isNotEmpty() }
}

