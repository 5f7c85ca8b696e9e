package com.example

import com.example.database.FieldCheckDatabase
import com.google.firebase.StandIns
import java.io.File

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
