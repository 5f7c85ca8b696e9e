package com.example

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Label of a demand priority ("alta", "media", "baixa"). */
internal fun priorityLabel(priority: String): String = when (priority.trim().lowercase()) {
    "alta" -> "Alta"
    "baixa" -> "Baixa"
    "media", "média" -> "Média"
    else -> priority
}

/** Label of a demand status as the view model writes it. */
internal fun technicalDemandStatusLabel(status: String): String = when (status) {
    "pendente" -> "Pendente"
    "trajeto" -> "Em trajeto"
    "no_local" -> "No local"
    "atendimento" -> "Em atendimento"
    "concluida" -> "Concluída"
    else -> status
}

internal fun Long.formatDemandTime(): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(this))
