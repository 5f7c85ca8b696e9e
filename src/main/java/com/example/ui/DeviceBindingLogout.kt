package com.example.ui

class DeviceBindingLogout(
  private val model: FieldCheckViewModel,
  private val message: String
) {
  /** Executa o logout e define a mensagem de erro de sincronizacao. */
  suspend fun run() {
    model.logout()
    model._lastSyncError.value = message
  }
}
