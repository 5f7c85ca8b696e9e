// The demand card's older inline component-exchange block (TechnicalDemandCardContent.kt, inside
// `if (allowComponentExchange) { ... Surface(...) { <here> } }`). It reads a `demand.tipo` field
// and three helpers (componentTypeLabel, componentDetailsForType, componentItemsForType) that
// exist nowhere, so it stays out of the build; the card shows TechnicalDemandComponentsContent in
// its place.
                        Column(Modifier.padding(12.dp)) {
                            // Asks whether components were exchanged, and while the answer is
                            // "sim" shows the component checklist with quantities and the photo
                            // buttons.
                            Text("Troca de componentes", fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            Text("Houve troca de componentes?")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Answering "Sim" sets the answer but leaves any existing photo
                                // draft for this demand in place.
                                OutlinedButton(
                                    onClick = {
                                        componentAnswer.value = "sim"
                                        if (componentPhotoDrafts[demand.id].isNullOrEmpty()) {
                                            // A draft entry is created only when there is none or
                                            // it is empty, so photos already taken survive
                                            // pressing "Sim" again.
                                            componentPhotoDrafts[demand.id] = emptyMap()
                                        }
                                    }
                                ) { Text("Sim") }
                                // Answering "Não" drops this demand's photo drafts and clears
                                // every selected component.
                                OutlinedButton(
                                    onClick = {
                                        componentAnswer.value = "nao"
                                        componentPhotoDrafts.remove(demand.id)
                                        selectedComponents.value = emptyList()
                                    }
                                ) { Text("Não") }
                            }
                            // Everything below is composed only while the answer is "sim".
                            // Switching to "nao" removes it from the screen.
                            if (componentAnswer.value == "sim") {
                                Spacer(Modifier.height(8.dp))
                                Row(
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // The heading shows the label of the demand's tipo.
                                    Text(
                                        componentTypeLabel(demand.tipo),
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // The button sets showComponentDetails to true, which the
                                    // enclosing code reads to show the item details.
                                    TextButton(
                                        onClick = {
                                            componentDetailsForType(demand.tipo)
                                            showComponentDetails.value = true
                                        }
                                    ) { Text("Ver itens", fontWeight = FontWeight.SemiBold) }
                                }
                                // The list state is remembered, so the scroll position holds
                                // across recompositions.
                                val componentListState = rememberLazyListState()
                                // The height is capped at 320dp, so a long list scrolls inside the
                                // card rather than stretching it.
                                LazyColumn(
                                    state = componentListState,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 320.dp)
                                        .padding(top = 6.dp)
                                ) {
                                    // Each component of the demand's tipo becomes one lazy item,
                                    // in the order componentItemsForType gives.
                                    componentItemsForType(demand.tipo).forEach { component ->
                                        item {
                                            // selectedComponents keeps one entry per unit. With
                                            // ["Relé", "Relé", "Fusível"], qty is 2 for "Relé" and
                                            // 1 for "Fusível".
                                            val qty = selectedComponents.value.count { it == component }
                                            Row(
                                                verticalAlignment = Alignment.Top,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(vertical = 4.dp)
                                            ) {
                                                // The box is checked while at least one unit is
                                                // selected.
                                                Checkbox(
                                                    checked = qty > 0,
                                                    onCheckedChange = { checked ->
                                                        selectedComponents.value = if (checked) {
                                                            // Checking adds one unit, so a component just
                                                            // checked has quantity 1.
                                                            selectedComponents.value + component
                                                        } else {
                                                            // Unchecking removes every unit of the component at
                                                            // once. From ["Relé", "Relé", "Fusível"] it leaves
                                                            // ["Fusível"].
                                                            selectedComponents.value.filterNot { it == component }
                                                        }
                                                    }
                                                )
                                                Column(Modifier.weight(1f)) {
                                                    Text(component)
                                                }
                                                Spacer(Modifier.width(8.dp))
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                                ) {
                                                    // The minus button does nothing at zero. Otherwise
                                                    // it removes a single unit.
                                                    TextButton(
                                                        onClick = {
                                                            if (qty > 0) {
                                                                val next = selectedComponents.value.toMutableList()
                                                                // Only the first occurrence is removed, so the order
                                                                // of the other entries stays as it was.
                                                                val index = next.indexOfFirst { it == component }
                                                                if (index >= 0) {
                                                                    next.removeAt(index)
                                                                    // A new list is assigned rather than the old one
                                                                    // changed in place, so the state sees a new value
                                                                    // and recomposes.
                                                                    selectedComponents.value = next
                                                                }
                                                            }
                                                        }
                                                    ) { Text("-") }
                                                    // The number shown is the count of this component's
                                                    // entries in selectedComponents.
                                                    Text(qty.toString(), fontWeight = FontWeight.Bold)
                                                    // Plus always appends one more unit, with no upper
                                                    // limit.
                                                    TextButton(
                                                        onClick = {
                                                            selectedComponents.value = selectedComponents.value + component
                                                        }
                                                    ) { Text("+") }
                                                }
                                            }
                                        }
                                    }
                                }
                                Spacer(Modifier.height(6.dp))
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // The total adds up the sizes of every list in this demand's
                                    // draft map. {"A": [p1, p2], "B": [p3]} gives 3, and a demand
                                    // with no draft shows 0.
                                    Text(
                                        "Adicionar fotos (${componentPhotoDrafts[demand.id]?.values?.sumOf { it.size } ?: 0})",
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 56.dp)
                                    ) {
                                        // Records the demand id and puts the file name, not the
                                        // component, in componentPhotoNameSaved. It keeps the
                                        // file's path as a string, builds the FileProvider URI,
                                        // and opens the camera or first asks for the camera
                                        // permission.
                                        Button(
                                            onClick = {
                                                componentPhotoDemandId.value = demand.id
                                                val name = java.text.SimpleDateFormat(
                                                    "yyyyMMdd_HHmmss",
                                                    java.util.Locale.getDefault()
                                                )
                                                    .format(java.util.Date())
                                                val fileName = "componente_${demand.id}_$name.jpg"
                                                val folder = picturesAppDir(
                                                    context,
                                                    "componentes_${demand.id}"
                                                )
                                                val temp = File(folder, fileName)
                                                componentPhotoNameSaved.value = fileName
                                                val uri = FileProvider.getUriForFile(
                                                    context,
                                                    "${context.packageName}.photos",
                                                    temp
                                                )
                                                componentPhotoTempPath.value = temp.absolutePath
                                                val openCamera = {
                                                    componentCameraLauncher.launch(uri)
                                                }
                                                val hasPerm = ContextCompat.checkSelfPermission(
                                                    context,
                                                    Manifest.permission.CAMERA
                                                ) == PackageManager.PERMISSION_GRANTED
                                                if (hasPerm) openCamera() else componentCameraPermissionLauncher.launch(
                                                    Manifest.permission.CAMERA
                                                )
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                        ) { Text("Tirar foto", fontWeight = FontWeight.SemiBold) }
                                        // Clearing replaces this demand's draft with an empty map
                                        // rather than removing it. No photo files on disk are
                                        // touched here.
                                        OutlinedButton(
                                            onClick = {
                                                componentPhotoDrafts[demand.id] = emptyMap()
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                        ) { Text("Limpar fotos", fontWeight = FontWeight.SemiBold) }
                                    }
                                    // The count line appears only when componentPhotoCount is
                                    // above zero.
                                    if (componentPhotoCount > 0) {
                                        Text(
                                            "$componentPhotoCount foto(s) adicionada(s)",
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
