/*
 * Writes a copy of the user with the trimmed new password to the repository, reloads the model's
 * data and then reports true through onResult.
 */
package com.example.ui

import com.example.database.FieldCheckUser

class PasswordUpdate(
  private val user: FieldCheckUser,
  private val newPasswordStr: String,
  private val model: FieldCheckViewModel,
  private val onResult: (Boolean) -> Unit
) {
  /** Atualiza a senha do usuario e recarrega os dados. */
  suspend fun run() {
    val updatedUser = user.copy(
      password = newPasswordStr.trim()
    )
    model.repository.updateUser(updatedUser)
    // Only the signed-in user, matched by email, has its cached copy replaced.
    if (model._currentUser.value?.email == user.email) {
      model._currentUser.value = updatedUser
    }
    model.reloadData()
    onResult(true)
  }
}
