package com.example

import com.example.database.FieldCheckDatabase

/** Closes and forgets the database singleton, so each Robolectric test starts on an empty one. */
fun resetDatabase() {
    val field = FieldCheckDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as FieldCheckDatabase?)?.close()
    field.set(null, null)
}
