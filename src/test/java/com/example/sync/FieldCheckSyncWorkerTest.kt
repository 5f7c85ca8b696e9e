/*
 * Runs FieldCheckSyncWorker once through WorkManager under Robolectric and checks its two jobs. A
 * completed local record that is not yet synced is uploaded to the company's registros collection
 * and marked synced. A demand whose component photos are flagged pending gets them uploaded, with
 * the flag cleared. The worker finds the company and technician through the signed-in Firebase
 * user and the fieldcheck_session preferences written before it runs.
 */
package com.example.sync

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.database.FieldCheckRecord
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.RecordStatus
import com.example.database.UserRole
import com.example.resetDatabase
import com.example.resetFirebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FieldCheckSyncWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun workerUploadsPendingRecordsAndRetriesComponentPhotos() = runBlocking {
        // The file must exist under filesDir, since the demand lists this local path in
        // componentesFotosLocaisPorItem for the worker to upload.
        val photo = File(context.filesDir, "comp.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        resetFirebase(
            """{"accounts": [{"uid": "t1", "email": "t@x.com", "password": "pt"}],
            "documents": {
              "empresas/c1": {"nome": "Acme"},
              "empresas/c1/demandasTecnicas/d1": {"technicianUid": "t1", "houveTrocaComponentes": true,
                "componentesUploadPendente": true, "componentesTrocados": ["Motor"],
                "componentesFotosLocaisPorItem": {"Motor": ["${photo.path}"]}}
            }}"""
        )
        resetDatabase()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("t@x.com", "pt").await()
        // commit() writes synchronously, so the values are there by the time the worker reads the
        // session.
        context.getSharedPreferences("fieldcheck_session", Context.MODE_PRIVATE).edit()
            .putString("remoteCompanyId", "c1").putString("remoteUserUid", "t1").putString("email", "t@x.com").commit()
        val repo = FieldCheckRepository(context)
        repo.insertUser(FieldCheckUser("t@x.com", "Tec", "pt", UserRole.TECNICO, 1))
        val id = repo.insertRecord(FieldCheckRecord(sequenceNumber = "7", equipmentName = "Bomba", companyId = 1, technicianUid = "t1", status = RecordStatus.COMPLETED))

        val request = OneTimeWorkRequestBuilder<FieldCheckSyncWorker>().build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        var state = WorkInfo.State.ENQUEUED
        // Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each time
        // so work posted to it runs, and stops once the work reaches a finished state.
        for (attempt in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            state = workManager.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished) break
            Thread.sleep(50)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)

        val record = repo.getRecordById(id)!!
        assertTrue(record.isSynced)
        val db = FirebaseFirestore.getInstance()
        // The record was inserted without a remoteId; the upload filled it in, and it names the
        // Firestore document.
        val uploaded = db.collection("empresas").document("c1").collection("registros").document(record.remoteId!!).get().await()
        assertEquals("Bomba", uploaded.getString("equipmentName"))
        val demand = db.collection("empresas").document("c1").collection("demandasTecnicas").document("d1").get().await()
        assertEquals(false, demand.getBoolean("componentesUploadPendente"))
        val photos = (demand.get("componentesFotosPorItem") as Map<*, *>)["Motor"] as List<*>
        // The storage path of the uploaded photo replaces the local path under the Motor key.
        assertTrue(photos.single().toString().startsWith("empresas/c1/demandas/d1/componentes/Motor/"))
    }
}
