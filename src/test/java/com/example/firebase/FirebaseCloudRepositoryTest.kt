/*
 * Tests FirebaseCloudRepository against the Firebase auth, Firestore and Storage classes, which
 * resetFirebase seeds in setUp with two accounts and one company c1 holding a contract, an admin,
 * a technician and six technical demands. The tests log in both roles, read, update and observe
 * the technician's demands, and upload a record with its photo, then read back what landed in
 * Firestore documents and Storage objects.
 */
package com.example.firebase

import androidx.test.core.app.ApplicationProvider
import com.example.database.FieldCheckRecord
import com.example.database.RecordStatus
import com.example.resetFirebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseCloudRepositoryTest {
    private lateinit var repo: FirebaseCloudRepository

    @Before
    fun setUp() {
        // d1 uses the Portuguese keys and d2 the English ones, with a string sequence and a
        // wrapped timestamp; d3 and d4 tie on sequence and differ by codigo, d5 belongs to another
        // technician and d6 is inactive, so neither of the last two is loaded.
        resetFirebase(
            """{"accounts": [{"uid": "a1", "email": "a@x.com", "password": "pa"}, {"uid": "t1", "email": "t@x.com", "password": "pt"}],
            "documents": {
              "empresas/c1": {"nome": "Acme", "plano": "PRO"},
              "empresas/c1/contratos/k1": {"ativo": true, "nome": "Rio Sul"},
              "empresas/c1/usuarios/a1": {"uid": "a1", "companyId": "c1", "role": "Administrador", "contractIds": ["k1"]},
              "empresas/c1/usuarios/t1": {"uid": "t1", "companyId": "c1", "role": "TECNICO"},
              "empresas/c1/demandasTecnicas/d1": {"technicianUid": "t1", "titulo": "Low", "prioridade": "baixa",
                "sequenciaAtendimento": 1, "criadoEm": 1700000000000, "componentesFotosPorItem": {"A": ["p1"]}},
              "empresas/c1/demandasTecnicas/d2": {"technicianUid": "t1", "title": "Urgent", "priority": "alta", "sequence": "5",
                "createdAt": {"${'$'}timestamp": 1700000001000}, "equipamentoLatLon": "-1.5, 2.5", "tecnicoNome": "Tom"},
              "empresas/c1/demandasTecnicas/d3": {"technicianUid": "t1", "codigo": "B", "sequenciaAtendimento": 2},
              "empresas/c1/demandasTecnicas/d4": {"technicianUid": "t1", "codigo": "A", "sequenciaAtendimento": 2},
              "empresas/c1/demandasTecnicas/d5": {"technicianUid": "other"},
              "empresas/c1/demandasTecnicas/d6": {"technicianUid": "t1", "ativo": false}
            }}"""
        )
        repo = FirebaseCloudRepository(ApplicationProvider.getApplicationContext())
    }

    /**
     * The document extension splits only at the first slash, so everything after empresas stays
     * one nested document path.
     */
    private fun companyDoc(path: String) = FirebaseFirestore.getInstance().document("empresas/c1/$path")

    private fun FirebaseFirestore.document(path: String) =
        collection(path.substringBefore('/')).document(path.substringAfter('/'))

    // Login

    @Test
    fun adminLoginBuildsTheProfileFromTheCompanyUserAndCompany() = runBlocking {
        // The stored role Administrador comes back as ADMIN, contractIds are copied from the user
        // document, and the sign-in stays active afterwards.
        val profile = repo.login("a@x.com", "pa")
        assertEquals(listOf("ADMIN", "c1", "Acme", "PRO"), listOf(profile.role, profile.companyId, profile.companyName, profile.companyPlan))
        assertEquals(listOf("k1"), profile.contractIds)
        assertEquals("a1", FirebaseAuth.getInstance().currentUser?.uid)
    }

    @Test
    fun technicianFirstLoginRequestsTheDeviceAndPassesOnceApproved() = runBlocking {
        // A technician with no device record is refused: the user document gets deviceStatus
        // pending and a 64-character devicePendingId, and no user is left signed in.
        val error = runCatching { repo.login("t@x.com", "pt") }.exceptionOrNull()
        assertTrue(error!!.message!!.startsWith("Primeiro acesso registrado."))
        assertNull(FirebaseAuth.getInstance().currentUser)
        val user = companyDoc("usuarios/t1").get().await().data!!
        assertEquals("pending", user["deviceStatus"])
        val deviceId = user["devicePendingId"] as String
        assertEquals(64, deviceId.length)

        // Approval copies the pending id into deviceId with status approved; merge keeps the rest
        // of the user document.
        companyDoc("usuarios/t1").set(mapOf("deviceStatus" to "approved", "deviceId" to deviceId), SetOptions.merge()).await()
        val profile = repo.login("t@x.com", "pt")
        assertEquals(listOf("TECNICO", "approved", deviceId), listOf(profile.role, profile.deviceStatus, profile.deviceId))

        // Unlinked by the admin while another phone's id is still stored: this phone asks again.
        companyDoc("usuarios/t1").set(mapOf("deviceStatus" to "unlinked", "deviceId" to "old-phone"), SetOptions.merge()).await()
        // The refusal also puts deviceStatus back to pending, so this device needs approval again.
        val again = runCatching { repo.login("t@x.com", "pt") }.exceptionOrNull()
        assertTrue(again!!.message!!.startsWith("Primeiro acesso registrado."))
        assertEquals("pending", companyDoc("usuarios/t1").get().await().data!!["deviceStatus"])
    }

    // Technical demands

    @Test
    fun loadTechnicalDemandsMapsFallbacksAndSortsByPrioritySequenceAndCode() = runBlocking {
        // Expected order d2, A, B, d1: priority first (alta, then the default media of d3 and d4,
        // then baixa), then sequence, then codigo, which puts d4 (A) before d3 (B) at sequence 2;
        // d1 and d2 have no codigo and show their document id.
        val demands = repo.loadTechnicalDemands("c1", "t1")
        assertEquals(listOf("d2", "A", "B", "d1"), demands.map { it.codigo })
        val urgent = demands[0]
        // equipamentoLatLon "-1.5, 2.5" is split at the comma into trimmed latitude and longitude
        // strings; the string sequence "5" is read as 5.
        assertEquals(listOf("Urgent", "Tom", "-1.5", "2.5"), listOf(urgent.titulo, urgent.technicianName, urgent.equipmentLatitude, urgent.equipmentLongitude))
        assertEquals(5, urgent.sequence)
        assertEquals(1700000001000L, urgent.criadoEm)
        assertEquals(1700000000000L, demands[3].criadoEm)
        assertEquals(mapOf("A" to listOf("p1")), demands[3].componentesFotosPorItem)
        assertEquals(listOf("media", "pendente"), listOf(demands[1].priority, demands[1].status))
    }

    @Test
    fun updateTechnicalDemandMergesIntoTheStoredDemand() = runBlocking {
        // The update merges: status is replaced, a null titulo leaves Low in place, and the photo
        // map gains B while keeping A.
        repo.updateTechnicalDemand("c1", "d1", mapOf("status" to "trajeto", "titulo" to null, "componentesFotosPorItem" to mapOf("B" to listOf("p2"))))
        val demand = repo.loadTechnicalDemands("c1", "t1").single { it.id == "d1" }
        assertEquals(listOf("trajeto", "Low"), listOf(demand.status, demand.titulo))
        assertEquals(mapOf("A" to listOf("p1"), "B" to listOf("p2")), demand.componentesFotosPorItem)
    }

    @Test
    fun observeTechnicalDemandsDeliversAtOnceAndAfterEachWriteUntilRemoved() = runBlocking {
        val statuses = mutableListOf<String?>()
        // The listener fires once on registration with the current list and again after each
        // write; each call records d3's status.
        val registration = repo.observeTechnicalDemands("c1", "t1") { list -> statuses += list.singleOrNull { it.id == "d3" }?.status }
        repo.updateTechnicalDemand("c1", "d3", mapOf("status" to "trajeto"))
        // After remove() the write of concluida must add nothing, so the list ends at two entries.
        registration!!.remove()
        repo.updateTechnicalDemand("c1", "d3", mapOf("status" to "concluida"))
        assertEquals(listOf("pendente", "trajeto"), statuses)
    }

    // Records

    @Test
    fun uploadRecordWritesTheRecordAndPutsItsPhotoInStorage() = runBlocking {
        val photo = File.createTempFile("photo", ".jpg").apply { deleteOnExit(); writeBytes(byteArrayOf(1, 2, 3)) }
        val record = FieldCheckRecord(sequenceNumber = "REG-0007", equipmentName = "Pump", companyId = 1, status = RecordStatus.COMPLETED, checkInPhotoPath = photo.path)

        val id = repo.uploadRecord(record, "c1", "k1", "t1", "Tom", "t@x.com")

        // The returned id is the technician uid, an underscore and the stored sequence number,
        // whose REG prefix from the local record has become RIOS.
        assertEquals("t1_RIOS-0007", id)
        val stored = companyDoc("registros/$id").get().await().data!!
        assertEquals(listOf("RIOS-0007", "CONCLUIDO", "k1", "t1"), listOf(stored["sequenceNumber"], stored["statusLabel"], stored["contractId"], stored["technicianUid"]))
        // The photo is stored under the contract's registros folder as check_in.jpg and the
        // document keeps both that path and a download URL; no check-out photo was given, so its
        // path stays unset.
        val path = "empresas/c1/contratos/k1/registros/$id/check_in.jpg"
        assertEquals(path, stored["checkInPhotoStoragePath"])
        assertTrue((stored["checkInPhotoUrl"] as String).startsWith("https://"))
        assertNull(stored["checkOutPhotoStoragePath"])
        assertArrayEquals(byteArrayOf(1, 2, 3), FirebaseStorage.getInstance().objects[path])
    }
}
