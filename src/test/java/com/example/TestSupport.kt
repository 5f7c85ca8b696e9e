package com.example

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.example.database.FieldCheckDatabase
import com.google.firebase.StandIns
import java.io.File
import org.junit.rules.ExternalResource

/** Closes and forgets the database singleton, so each Robolectric test starts on an empty one. */
fun resetDatabase() {
    val field = FieldCheckDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as FieldCheckDatabase?)?.close()
    field.set(null, null)
}

/** Points the Firebase stand-ins at [seedJson] and drops their state, so each test starts on that seed. */
fun resetFirebase(seedJson: String) {
    val seed = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seedJson) }
    System.setProperty("fieldcheck.seed", seed.path)
    StandIns.reset()
}

/**
 * Starts each test of the whole app on [seedJson]: an empty database, the stand-ins on that seed, and
 * no singleton left bound to an earlier test's Application (under Robolectric every test has its
 * own): viewModel()'s default factory, WorkManager, FileProvider's cache of folders. [alsoBefore]
 * runs last, before the activity starts.
 */
class SeededApp(private val seedJson: String, private val alsoBefore: (Application) -> Unit = {}) : ExternalResource() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    override fun before() {
        forgetSingletons()
        resetDatabase()
        resetFirebase(seedJson)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        alsoBefore(app)
    }

    override fun after() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
        forgetSingletons()
        resetDatabase()
    }

    private fun forgetSingletons() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        forgetWorkManager()
    }
}

/** Forgets WorkManager's singleton, which outlives the test's Application, so the next start binds to the new one. */
fun forgetWorkManager() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
    WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
}
