/*
 * Builds the admin panel: a scrollable tab row switches the view model's AdminSubTab, and the body
 * shows the matching section for the company the view model has selected. Each section collects
 * view-model flows and filters its lists to that company's id, or lists every item when no company
 * is selected. Rows are laid out with the shared AdminSection, AddToggle and AdminRow helpers. An
 * edit click stores the item in a local state, which opens a dialog; saving or deleting calls the
 * view model and clears that state, which closes the dialog.
 */
package com.example

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.database.Company
import com.example.database.CompanyPlan
import com.example.database.Equipment
import com.example.database.FieldCheckUser
import com.example.database.RecipientEmail
import com.example.database.UserRole
import com.example.ui.AdminSubTab
import com.example.ui.FieldCheckViewModel
import com.example.ui.theme.FieldWarning
import com.example.utils.BackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The admin panel (DashboardTab.ADMIN_PANEL): the AdminSubTab sub-tabs, each over the selected company. */
@Composable
internal fun AdminPanelTab(viewModel: FieldCheckViewModel) {
    // The sub-tab is held in the view model, so the chosen section is read back from there
    // whenever this composable enters composition again.
    val subTab by viewModel.adminSubTab.collectAsStateWithLifecycle()
    val company by viewModel.selectedCompany.collectAsStateWithLifecycle()
    // Left as a State instead of a delegate so it can be handed whole to the users sub-tab; the
    // plan sub-tab only reads its role.
    val currentUser = viewModel.currentUser.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        // The selected index is the enum ordinal, which matches the tab position only because the
        // tabs below are built in AdminSubTab.entries order.
        ScrollableTabRow(selectedTabIndex = subTab.ordinal, edgePadding = 0.dp) {
            AdminSubTab.entries.forEach { tab ->
                Tab(selected = tab == subTab, onClick = { viewModel.selectAdminSubTab(tab) }, text = {
                    Text(
                        when (tab) {
                            // This when has no else branch, so a new AdminSubTab entry will not
                            // compile until it gets a label here and a section in the when below.
                            AdminSubTab.USERS -> "Equipe"
                            AdminSubTab.SITES -> "Locais"
                            AdminSubTab.RECIPIENTS -> "E-mails"
                            AdminSubTab.SERVERS -> "Backup"
                            AdminSubTab.PLAN -> "Plano"
                        }
                    )
                })
            }
        }
        when (subTab) {
            // A null company id turns off the company filter in the users, sites and e-mails
            // sections, so every loaded item is listed.
            AdminSubTab.USERS -> AdminSubTabUsers(viewModel, company?.id, currentUser)
            AdminSubTab.SITES -> AdminSubTabSites(viewModel, company)
            AdminSubTab.RECIPIENTS -> AdminSubTabRecipientEmails(viewModel, company?.id)
            // Backup is not tied to a company, so this section takes only the view model.
            AdminSubTab.SERVERS -> AdminSection { item { BackupManagementCard(viewModel) } }
            // With no current user the comparison is false, so the company list and the creation
            // form stay hidden.
            AdminSubTab.PLAN -> AdminSubTabPlan(viewModel, company, currentUser.value?.role == UserRole.SUPER_ADMIN)
        }
    }
}

/**
 * Lists the company's members with an add form on top; a row's edit icon opens a dialog that
 * changes the role, sets a new password or deletes the member. The add form's fields are
 * view-model states handed down whole to AdminSubTabUsersContent.
 */
@Composable
private fun AdminSubTabUsers(viewModel: FieldCheckViewModel, companyId: Long?, currentUser: State<FieldCheckUser?>) {
    val users by viewModel.users.collectAsStateWithLifecycle()
    val newUserName = viewModel.newUserName.collectAsStateWithLifecycle()
    val newUserEmail = viewModel.newUserEmail.collectAsStateWithLifecycle()
    val newUserPassword = viewModel.newUserPassword.collectAsStateWithLifecycle()
    val newUserRole = viewModel.newUserRole.collectAsStateWithLifecycle()
    val userFormError = viewModel.userFormError.collectAsStateWithLifecycle()
    // Local flags for whether the add form is shown and whether its role menu is open.
    val isAddingUser = remember { mutableStateOf(false) }
    val isRoleExpanded = remember { mutableStateOf(false) }
    // Non-null while the edit dialog is open for that user.
    var editingUser by remember { mutableStateOf<FieldCheckUser?>(null) }
    AdminSection {
        item {
            AddToggle(isAddingUser, "Novo membro")
            AnimatedVisibility(isAddingUser.value) {
                AdminSubTabUsersContent(viewModel, newUserName, newUserEmail, newUserPassword, newUserRole, isRoleExpanded, currentUser, userFormError)
            }
        }
        // Rows are keyed by e-mail, and LazyColumn keys must be unique, so the listed users need
        // distinct e-mails.
        items(users.filter { companyId == null || it.companyId == companyId }, key = { it.email }) { user ->
            AdminRow(user.name, "${user.email} · ${roleLabel(user.role)}", onEdit = { editingUser = user })
        }
    }
    // The states below are remembered inside this let block, so they are dropped when editingUser
    // returns to null and start again from the next user's role and an empty password.
    editingUser?.let { user ->
        val editUserRole = remember { mutableStateOf(user.role) }
        val isEditRoleExpanded = remember { mutableStateOf(false) }
        var password by remember { mutableStateOf("") }
        // Every button in the dialog ends with this, since clearing editingUser is what removes
        // the dialog.
        val close = { editingUser = null }
        // Salvar passes only the picked role to updateUser, on a copy of the user; any typed
        // password is not used by that button.
        AlertDialog(
            onDismissRequest = close,
            title = { Text(user.name) },
            text = {
                Column {
                    // The Box makes the read-only field the anchor the role menu drops down from.
                    Box {
                        // Read-only with an empty change handler, so the role text changes only
                        // through the menu.
                        OutlinedTextField(
                            roleLabel(editUserRole.value), {}, Modifier.fillMaxWidth(), readOnly = true,
                            label = { Text("Nível de acesso") },
                            trailingIcon = { AdminSubTabUsersEditRoleIconButton(isEditRoleExpanded) }
                        )
                        // Tapping outside the menu closes it without changing the role.
                        DropdownMenu(isEditRoleExpanded.value, { isEditRoleExpanded.value = false }) {
                            AdminSubTabUsersDropdownMenu(currentUser, editUserRole, isEditRoleExpanded)
                        }
                    }
                    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Nova senha") }, singleLine = true)
                    Row {
                        // Sends the password as typed, untrimmed, and closes the dialog, so a role
                        // picked but not saved is lost; the button stays disabled while the field
                        // is blank.
                        TextButton({ viewModel.updateUserPassword(user, password); close() }, enabled = password.isNotBlank()) { Text("Alterar senha") }
                        // Deletes at once and closes the dialog; user rows in this list have no
                        // delete icon of their own.
                        TextButton({ viewModel.deleteUser(user); close() }) { Text("Excluir membro", color = MaterialTheme.colorScheme.error) }
                    }
                }
            },
            confirmButton = { TextButton({ viewModel.updateUser(user.copy(role = editUserRole.value)); close() }) { Text("Salvar") } },
            dismissButton = { TextButton(close) { Text("Cancelar") } }
        )
    }
}

/**
 * Lists the company's sites with an add form and per-row edit and delete, keyed by equipment id;
 * the word used for a site comes from the company's operation point type.
 */
@Composable
private fun AdminSubTabSites(viewModel: FieldCheckViewModel, company: Company?) {
    val equipments by viewModel.equipments.collectAsStateWithLifecycle()
    val newName = viewModel.newEquipmentName.collectAsStateWithLifecycle()
    val newCity = viewModel.newEquipmentCity.collectAsStateWithLifecycle()
    val newState = viewModel.newEquipmentState.collectAsStateWithLifecycle()
    val newDesc = viewModel.newEquipmentDescription.collectAsStateWithLifecycle()
    // isAdding shows the add form; editing, when non-null, opens the edit dialog for that item.
    val isAdding = remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Equipment?>(null) }
    // Falls back to "equipamento" only when there is no company or its type is null, then
    // capitalizes the first letter, so a type "poste" becomes "Poste".
    val operationPointLabel = (company?.operationPointType ?: "equipamento").replaceFirstChar { it.uppercase() }
    AdminSection {
        item {
            AddToggle(isAdding, "Adicionar $operationPointLabel")
            AnimatedVisibility(isAdding.value) {
                // The form gets the same isAdding state that AddToggle flips.
                EquipmentFormContent(viewModel, newName, newCity, newState, newDesc, isAdding, operationPointLabel)
            }
        }
        // Delete calls the view model straight from the row.
        items(equipments.filter { company == null || it.companyId == company.id }, key = { it.id }) { eq ->
            AdminRow(eq.name, "${eq.city}/${eq.state}", onEdit = { editing = eq }, onDelete = { viewModel.deleteEquipment(eq) })
        }
    }
    // TextFieldsDialog returns values in the list's order, so v[0] to v[3] are name, city, state
    // and description; each is trimmed and the state also uppercased, so " sp " is saved as "SP".
    editing?.let { eq ->
        TextFieldsDialog("Editar $operationPointLabel", listOf("Nome" to eq.name, "Cidade" to eq.city, "UF" to eq.state, "Descrição" to eq.description), { editing = null }) { v ->
            viewModel.updateEquipment(eq.copy(name = v[0].trim(), city = v[1].trim(), state = v[2].trim().uppercase(), description = v[3].trim()))
        }
    }
}

/**
 * Lists the company's report e-mail recipients with an add form and per-row edit and delete.
 */
@Composable
private fun AdminSubTabRecipientEmails(viewModel: FieldCheckViewModel, companyId: Long?) {
    val recipients by viewModel.recipients.collectAsStateWithLifecycle()
    val newEmail = viewModel.newRecipientEmail.collectAsStateWithLifecycle()
    val recError = viewModel.recFormError.collectAsStateWithLifecycle()
    val isAdding = remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<RecipientEmail?>(null) }
    AdminSection {
        item {
            AddToggle(isAdding, "Novo e-mail")
            AnimatedVisibility(isAdding.value) { AdminSubTabRecipientEmailsContent(viewModel, newEmail, recError, isAdding) }
            // The form closes as soon as it submits, so a refusal is told here.
            if (!isAdding.value) recError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // The key joins company id and e-mail, so the same address under two companies stays
        // unique when no company filter applies.
        items(recipients.filter { companyId == null || it.companyId == companyId }, key = { "${it.companyId}/${it.email}" }) { r ->
            AdminRow(r.email, null, onEdit = { editing = r }, onDelete = { viewModel.deleteRecipient(r) })
        }
    }
    // The edited address goes to updateRecipient as typed, untrimmed, together with the original
    // record.
    editing?.let { r ->
        TextFieldsDialog("Editar e-mail", listOf("E-mail" to r.email), { editing = null }) { viewModel.updateRecipient(r, it[0]) }
    }
}

/**
 * Shows the selected company's plan and how much of it is used; a super admin also gets a form to
 * create companies and a list to select, edit or delete any company.
 */
@Composable
private fun AdminSubTabPlan(viewModel: FieldCheckViewModel, company: Company?, isSuperAdmin: Boolean) {
    val companies by viewModel.companies.collectAsStateWithLifecycle()
    val users by viewModel.users.collectAsStateWithLifecycle()
    val equipments by viewModel.equipments.collectAsStateWithLifecycle()
    val recipients by viewModel.recipients.collectAsStateWithLifecycle()
    // isCreating shows the new-company form; editing and deleting, when non-null, open the edit
    // dialog and the delete confirmation.
    val isCreating = remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Company?>(null) }
    var deleting by remember { mutableStateOf<Company?>(null) }
    // Edit and delete clicks only store the company; the dialogs at the end of this function react
    // to that state.
    val onEditClick: (Company) -> Unit = { editing = it }
    val onDeleteClick: (Company) -> Unit = { deleting = it }
    AdminSection {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (company == null) {
                        Text("Nenhuma empresa selecionada")
                    } else {
                        val plan = company.plan
                        // Int.MAX_VALUE marks an unlimited plan field: limit(3, 10) gives "3 / 10"
                        // and limit(3, Int.MAX_VALUE) gives "3 / ilimitado".
                        fun limit(used: Int, max: Int) = "$used / ${if (max == Int.MAX_VALUE) "ilimitado" else max}"
                        Text(company.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text("Plano ${plan.displayName}${if (company.isFrozen) " (congelada)" else ""}")
                        // Counts run over the whole loaded lists by company id, not over the
                        // filtered lists of the other sub-tabs.
                        Text("Usuários: " + limit(users.count { it.companyId == company.id }, plan.maxUsers))
                        Text("Locais: " + limit(equipments.count { it.companyId == company.id }, plan.maxEquipments))
                        Text("E-mails de relatório: " + limit(recipients.count { it.companyId == company.id }, plan.maxEmails))
                        // Retention uses the same Int.MAX_VALUE marker, shown as "ilimitada".
                        Text("Retenção: " + if (plan.retentionDays == Int.MAX_VALUE) "ilimitada" else "${plan.retentionDays} dias")
                        // No storage line when the plan has no storage limit value.
                        plan.storageLimitGb?.let { Text("Armazenamento: $it GB") }
                    }
                }
            }
        }
        // Only a super admin sees the creation form and the company list.
        if (isSuperAdmin) {
            item {
                AddToggle(isCreating, "Nova empresa")
                AnimatedVisibility(isCreating.value) { NewCompanyForm(viewModel, isCreating) }
            }
            // The indexed items overload is used, with the key and content type supplied by
            // wrapper objects over the companies list.
            items(
                companies.size,
                key = CompanyItemsKey({ it.id }, companies),
                contentType = CompanyItemsContentType(CompanyItemsDefaultContentType, companies)
            ) { index ->
                val comp = companies[index]
                // Blank parts are dropped before joining, so a company with an empty code shows
                // only the plan name; the selected company's row is highlighted, and tapping a row
                // selects that company through the view model.
                AdminRow(
                    comp.name, listOf(comp.code, comp.plan.displayName).filter { it.isNotBlank() }.joinToString(" · "), selected = comp.id == company?.id,
                    onClick = { viewModel.selectCompanyForSuperAdmin(comp) },
                    onEdit = CompanyEditClick(onEditClick, comp), onDelete = CompanyDeleteClick(onDeleteClick, comp)
                )
            }
        }
    }
    // Plan choice and frozen flag start from the company being edited and are dropped with this
    // block when editing returns to null. On save, v[0] to v[2] are name, code and operation point
    // type, each trimmed.
    editing?.let { comp ->
        val planName = remember { mutableStateOf(comp.plan.idStr) }
        var isFrozen by remember { mutableStateOf(comp.isFrozen) }
        TextFieldsDialog(
            "Editar empresa",
            listOf("Nome" to comp.name, "Código" to comp.code, "Tipo de ponto de operação" to comp.operationPointType),
            { editing = null },
            extra = {
                PlanPicker(planName)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isFrozen, { isFrozen = it })
                    Text("Congelada")
                }
            }
        ) { v ->
            viewModel.updateCompany(comp.copy(name = v[0].trim(), code = v[1].trim(), planName = planName.value, isFrozen = isFrozen, operationPointType = v[2].trim()))
        }
    }
    // Excluir calls deleteCompany and clears deleting, which closes the confirmation.
    deleting?.let { comp ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Excluir ${comp.name}?") },
            text = { Text("Os usuários, locais, e-mails e registros da empresa também serão excluídos.") },
            confirmButton = { TextButton({ viewModel.deleteCompany(comp); deleting = null }) { Text("Excluir") } },
            dismissButton = { TextButton({ deleting = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Collects a new company and its first admin in five text fields plus a plan, and asks the view
 * model to create them.
 */
@Composable
private fun NewCompanyForm(viewModel: FieldCheckViewModel, isCreating: MutableState<Boolean>) {
    val fields = listOf("Nome da empresa", "Código", "Nome do administrador", "E-mail do administrador", "Senha do administrador")
    // One state per label, in the same order as fields, remembered so typed text survives
    // recomposition.
    val values = remember { fields.map { mutableStateOf("") } }
    // New companies start on the STANDARD plan.
    val planName = remember { mutableStateOf(CompanyPlan.STANDARD.idStr) }
    Column(Modifier.fillMaxWidth()) {
        fields.forEachIndexed { i, label ->
            OutlinedTextField(values[i].value, { values[i].value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        }
        PlanPicker(planName)
        // The trimmed values are unpacked by position; List destructuring goes up to five
        // components, exactly the field count. createCompany takes the admin e-mail before the
        // admin name, unlike the field order. Only a non-blank company name enables the button.
        Button(
            onClick = {
                val (name, code, adminName, adminEmail, adminPassword) = values.map { it.value.trim() }
                viewModel.createCompany(name, code, planName.value, adminEmail, adminName, adminPassword) {
                    // Runs only when createCompany calls it back: clears every field and hides the
                    // form.
                    values.forEach { it.value = "" }
                    isCreating.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = values[0].value.isNotBlank()
        ) { Text("Criar empresa") }
    }
}

/**
 * Draws one radio row per CompanyPlan entry and stores the chosen plan's idStr in planName.
 */
@Composable
private fun PlanPicker(planName: MutableState<String>) {
    CompanyPlan.entries.forEach { plan ->
        Row(
            Modifier.fillMaxWidth().selectable(plan.idStr == planName.value) { planName.value = plan.idStr },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The radio has no click handler of its own, so the whole row, made selectable above,
            // takes the tap.
            RadioButton(plan.idStr == planName.value, null)
            Text("Plano ${plan.displayName}")
        }
    }
}

/** The backup card: share the backup JSON by e-mail, copy it, restore from a pasted one; the last backup's date and the due flag. */
@Composable
private fun BackupManagementCard(viewModel: FieldCheckViewModel) {
    val context = LocalContext.current
    // The helpers toast, so they resume on the main thread whatever the composition's dispatcher.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val clipboardManager = LocalClipboardManager.current
    // Both are read once when the card enters composition; only the e-mail and restore helpers
    // receive these states and can refresh them.
    val lastBackupDate = remember { mutableStateOf(BackupManager.getLastBackupDateFormatted(context)) }
    val isBackupDue = remember { mutableStateOf(BackupManager.isBackupDue(context)) }
    val showRestoreDialog = remember { mutableStateOf(false) }
    val restoreJsonText = remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Backup do sistema", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("Último backup: ${lastBackupDate.value}")
            if (isBackupDue.value) {
                Surface(color = FieldWarning, shape = MaterialTheme.shapes.small) {
                    Text("Backup pendente: o último foi há mais de 24 horas ou nunca foi feito.", Modifier.padding(8.dp))
                }
            }
            // The send helper gets the date and due states; the copy helper gets neither, so
            // copying does not change what the card shows.
            Button({ scope.launch { sendBackupEmailAndRefresh(viewModel, context, lastBackupDate, isBackupDue) } }, Modifier.fillMaxWidth()) {
                Text("Enviar backup por e-mail")
            }
            OutlinedButton({ scope.launch { copyBackupToClipboard(viewModel, clipboardManager, context) } }, Modifier.fillMaxWidth()) {
                Text("Copiar código de backup")
            }
            OutlinedButton({ showRestoreDialog.value = true }, Modifier.fillMaxWidth()) { Text("Restaurar backup") }
        }
    }
    // Cancelar only hides the dialog and keeps the pasted text, so reopening shows it again.
    if (showRestoreDialog.value) {
        // The field's height is capped at 240 dp, so a long JSON scrolls inside it.
        AlertDialog(
            onDismissRequest = { showRestoreDialog.value = false },
            title = { Text("Restaurar backup") },
            text = {
                OutlinedTextField(
                    restoreJsonText.value, { restoreJsonText.value = it }, Modifier.fillMaxWidth().heightIn(max = 240.dp),
                    label = { Text("Código de backup (JSON)") }
                )
            },
            confirmButton = {
                TextButton({ scope.launch { restoreBackupAndReport(viewModel, context, restoreJsonText, showRestoreDialog, lastBackupDate, isBackupDue) } }) {
                    Text("Restaurar")
                }
            },
            dismissButton = { TextButton({ showRestoreDialog.value = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * The LazyColumn every sub-tab draws into: full size, 16 dp side padding, 12 dp above and below, 8
 * dp between items.
 */
@Composable
private fun AdminSection(content: LazyListScope.() -> Unit) = LazyColumn(
    Modifier.fillMaxSize().padding(horizontal = 16.dp),
    contentPadding = PaddingValues(vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content
)

@Composable
private fun AddToggle(isOpen: MutableState<Boolean>, label: String) {
    // While open the button reads "Fechar"; each tap flips the shared state, which the caller's
    // AnimatedVisibility follows.
    OutlinedButton({ isOpen.value = !isOpen.value }, Modifier.fillMaxWidth()) { Text(if (isOpen.value) "Fechar" else label) }
}

/**
 * A card with a bold title, an optional small subtitle, an edit icon and, only when onDelete is
 * given, a delete icon; selected switches its colour to primaryContainer.
 */
@Composable
private fun AdminRow(
    title: String,
    subtitle: String?,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    onEdit: () -> Unit,
    onDelete: (() -> Unit)? = null
) {
    val colors = if (selected) CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors()
    // Chaining an empty Modifier when onClick is null keeps the card from taking taps.
    Card(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier), colors = colors) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            IconButton(onEdit) { Icon(Icons.Default.Edit, contentDescription = "Editar $title") }
            onDelete?.let { IconButton(it) { Icon(Icons.Default.Delete, contentDescription = "Excluir $title") } }
        }
    }
}

/** A dialog of text fields, one per (label, initial value); "Salvar" hands their values on, in order. */
@Composable
private fun TextFieldsDialog(
    title: String,
    fields: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    extra: @Composable () -> Unit = {},
    onSave: (List<String>) -> Unit
) {
    // Remembered without a key, so the fields start from the values given on first composition and
    // ignore later changes to fields while the dialog stays shown.
    val values = remember { fields.map { mutableStateOf(it.second) } }
    // Salvar calls onSave and then onDismiss, so the caller's dismiss handler is also what closes
    // the dialog after a save.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                fields.forEachIndexed { i, (label, _) ->
                    OutlinedTextField(values[i].value, { values[i].value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
                }
                extra()
            }
        },
        confirmButton = { TextButton({ onSave(values.map { it.value }); onDismiss() }) { Text("Salvar") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } }
    )
}

/**
 * Exhaustive over UserRole, so a new role will not compile until it has a label here.
 */
private fun roleLabel(role: UserRole) = when (role) {
    UserRole.SUPER_ADMIN -> "Super Admin"
    UserRole.ADMIN -> "Administrador"
    UserRole.TECNICO -> "Técnico"
}
