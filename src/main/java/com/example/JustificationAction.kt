/*
 * Holds a demand and seven Compose state holders and, when invoked, copies the demand's stored
 * justification, its id and its conclusion observation into them, shows the observation only when
 * it has text, collapses the expanded flag, and sets the demand to justify last, so the holders
 * are already filled when that value changes.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.firebase.RemoteTechnicalDemand

/** Opens the justification request for a demand, filled with what the demand already holds. */
internal class JustificationAction(
    private val demand: RemoteTechnicalDemand,
    private val demandToJustify: MutableState<RemoteTechnicalDemand?>,
    private val demandJustification: MutableState<String>,
    private val demandJustificationId: MutableState<String?>,
    private val demandConclusionObservation: MutableState<String>,
    private val demandConclusionObservationVisible: MutableState<Boolean>,
    private val demandJustificationExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        demandJustification.value = demand.conclusaoJustificativa
        // A blank id becomes null, so no justification counts as picked.
        demandJustificationId.value = demand.conclusaoJustificativaId.ifBlank { null }
        demandConclusionObservation.value = demand.conclusaoObservacao
        demandConclusionObservationVisible.value = demand.conclusaoObservacao.isNotBlank()
        demandJustificationExpanded.value = false
        demandToJustify.value = demand
    }
}
