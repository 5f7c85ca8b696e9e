/*
 * Writes a component-exchange draft onto a remote technical demand, found by its companyId and id.
 * The same component list fills three fields. The pending-upload flag is true only when at least
 * one local photo path exists.
 */
package com.example.ui

import com.example.firebase.RemoteTechnicalDemand

/**
 * Preserva o salvamento da substituição de componentes na demanda técnica remota.
 */
suspend fun FieldCheckViewModel.saveDemandComponentExchangeDraft(
    draft: FieldCheckViewModel.ComponentExchangeDraft,
    demand: RemoteTechnicalDemand
) {
    // distinct() drops paths shared between components, e.g. {A:[p1,p2], B:[p2]} yields [p1, p2].
    val localPhotoPaths = draft.photoPathsByComponent.values.flatten().distinct()
    cloudRepository.updateTechnicalDemand(
        demand.companyId,
        demand.id,
        mapOf(
            "houveTrocaComponentes" to true,
            "componentesTrocados" to draft.components,
            "componentesSelecionados" to draft.components,
            "componentesSubstituidos" to draft.components,
            "componentesFotosLocais" to localPhotoPaths,
            "componentesFotosLocaisPorItem" to draft.photoPathsByComponent,
            "componentesFotoObrigatoria" to true,
            "componentesUploadPendente" to localPhotoPaths.isNotEmpty(),
            "componentesFotosErroUpload" to "",
            "atualizadoEm" to System.currentTimeMillis()
        )
    )
}
