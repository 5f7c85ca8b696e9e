/*
 * Draws the app's root from the view model's flows: while currentUser is null a login form takes
 * e-mail and password and shows the login's message or the last sync error; once a user is set, a
 * dashboard shows the user's name, a logout button, a tab row and the selected tab's content. The
 * tab choice, sync state and draft being edited all live in the view model, and these screens only
 * read them and forward clicks to it. Both screens get the same view model instance, so whatever
 * login sets is what the dashboard reads.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.ui.DashboardTab
import com.example.ui.FieldCheckViewModel
import com.example.ui.theme.FieldCheckInTheme

/** The app's root: the login screen while no user is signed in, else the dashboard. */
@Composable
fun MeuAppDeCheck() {
    FieldCheckInTheme {
        // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
        // recompositions and the switch from login to dashboard keep the same one.
        val viewModel: FieldCheckViewModel = viewModel()
        val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()
        Surface(Modifier.fillMaxSize()) {
            // Copied to a local val because a delegated property can't be smart-cast after the
            // null check.
            val user = currentUser
            if (user == null) LoginScreen(viewModel) else DashboardScreen(viewModel, user)
        }
    }
}

@Composable
private fun LoginScreen(viewModel: FieldCheckViewModel) {
    // Held with remember, not rememberSaveable, so typed input and the message are lost if the
    // activity is recreated.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // A forced logout (device binding revoked) leaves its reason in the last sync error.
    val lastSyncError by viewModel.lastSyncError.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text("Login", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Senha") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true
        )
        // The e-mail is trimmed but the password is sent as typed; the callback's message replaces
        // any earlier one, and below the button it takes precedence over the last sync error, with
        // nothing shown when both are null.
        Button(
            onClick = { viewModel.login(email.trim(), password) { _, msg -> message = msg } },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Entrar") }
        (message ?: lastSyncError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun DashboardScreen(viewModel: FieldCheckViewModel, user: FieldCheckUser) {
    val currentTab by viewModel.currentTab.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val lastSyncError by viewModel.lastSyncError.collectAsStateWithLifecycle()
    val editingDraftRecord by viewModel.editingDraftRecord.collectAsStateWithLifecycle()
    // Only ADMIN and SUPER_ADMIN count as admin here.
    val isAdmin = user.role == UserRole.ADMIN || user.role == UserRole.SUPER_ADMIN
    // Keeps the enum's declaration order and drops ADMIN_PANEL unless the user is an admin.
    val tabs = DashboardTab.entries.filter { it != DashboardTab.ADMIN_PANEL || isAdmin }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(user.name, fontWeight = FontWeight.Bold)
                // While a sync runs, the e-mail line turns into a syncing notice.
                Text(if (isSyncing) "Sincronizando..." else user.email, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { viewModel.logout() }) { Text("Sair") }
        }
        lastSyncError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
        }
        // If currentTab isn't in the filtered list, indexOf gives -1 and the index is clamped to
        // 0, while each Tab's own selected flag stays false.
        TabRow(selectedTabIndex = tabs.indexOf(currentTab).coerceAtLeast(0)) {
            tabs.forEach { tab ->
                Tab(
                    selected = tab == currentTab,
                    onClick = { viewModel.selectTab(tab) },
                    text = {
                        Text(
                            when (tab) {
                                DashboardTab.REGISTROS -> "Registros"
                                DashboardTab.DEMANDAS -> "Demandas"
                                DashboardTab.ADMIN_PANEL -> "Painel admin"
                            }
                        )
                    }
                )
            }
        }
        // Chooses the content from currentTab itself, not from the filtered list.
        when (currentTab) {
            DashboardTab.REGISTROS -> RecordsTab(viewModel)
            // The record form stands in for the demands while a draft is being edited.
            DashboardTab.DEMANDAS -> if (editingDraftRecord != null) RecordForm(viewModel) else DemandsTab(viewModel)
            DashboardTab.ADMIN_PANEL -> AdminPanelTab(viewModel)
        }
    }
}
