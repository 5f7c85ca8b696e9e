/*
 * Creates a user after two guards, the company plan's user limit and a unique e-mail. Either
 * failure sets userFormError and returns without inserting anything. On success it inserts the
 * user, resets the new-user form fields to their defaults and reloads data.
 */
package com.example.ui

import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.utils.PhotoProcessingUtils

suspend fun FieldCheckViewModel.createUser(
    compId: Long?,
    emailStr: String,
    nameStr: String,
    passStr: String,
    role: UserRole
) {
    // The plan limit is checked only when a company id is given and that company exists.
    if (compId != null) {
        val comp = repository.getCompanyById(compId)
        if (comp != null) {
            val subPlan = comp.plan
            val currentUsers = repository.getAllUsers().filter { it.companyId == compId }
            // Int.MAX_VALUE means an unlimited plan; otherwise, with maxUsers 5 and 5 existing
            // company users, the sixth is rejected.
            if (subPlan.maxUsers != Int.MAX_VALUE && currentUsers.size >= subPlan.maxUsers) {
                userFormError.value = "Limite de usuários (${subPlan.maxUsers}) excedido para o plano ${subPlan.displayName}."
                return
            }
        }
    }
    
    val existingUser = repository.getUserByEmail(emailStr)
    if (existingUser != null) {
        userFormError.value = "E-mail de usuário já cadastrado."
        return
    }
    
    // A name equal to the e-mail counts as blank, so the name is derived from the e-mail instead.
    val finalName = if (nameStr.isNotBlank() && nameStr != emailStr) {
        nameStr
    } else {
        PhotoProcessingUtils.formatNameFromEmail(emailStr)
    }
    
    // Blank SMTP fields fall back to defaults: the default host, port 465, the account e-mail as
    // username and the login password as SMTP password.
    val finalSmtpHost = newUserSmtpHost.value.trim().ifBlank { "smtps.uhserver.com" }
    val finalSmtpPort = newUserSmtpPort.value.trim().toIntOrNull() ?: 465
    val finalSmtpUser = newUserSmtpUsername.value.trim().ifBlank { emailStr }
    val finalSmtpPass = newUserSmtpPassword.value.trim().ifBlank { passStr }
    val finalSmtpUseSsl = newUserSmtpUseSsl.value
    
    val user = FieldCheckUser(
        email = emailStr,
        name = finalName,
        password = passStr,
        role = role,
        companyId = compId,
        contractId = _currentUser.value?.contractId,
        smtpHost = finalSmtpHost,
        smtpPort = finalSmtpPort,
        smtpUsername = finalSmtpUser,
        smtpPasswordHash = finalSmtpPass,
        smtpUseSslTls = finalSmtpUseSsl
    )
    
    repository.insertUser(user)
    newUserEmail.value = ""
    newUserName.value = ""
    newUserPassword.value = ""
    newUserRole.value = UserRole.TECNICO
    newUserSmtpHost.value = "smtps.uhserver.com"
    newUserSmtpPort.value = "465"
    newUserSmtpUsername.value = ""
    newUserSmtpPassword.value = ""
    newUserSmtpUseSsl.value = true
    userFormError.value = null
    reloadData()
}
