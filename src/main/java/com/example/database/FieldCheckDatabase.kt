/*
 * Provides one shared Room database over six entity tables at schema version 12, opened lazily
 * through getInstance and reached through dao(). Upgrades from versions 9, 10 and 11 run the
 * listed migrations in sequence, and a caller may then pass that DAO to seedIfNeeded to create a
 * first super admin when the user table is empty.
 */
package com.example.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Database(entities = [Company::class, Equipment::class, FieldCheckRecord::class, FieldCheckUser::class, RecipientEmail::class, Contract::class], version = 12, exportSchema = false)
@androidx.room.TypeConverters(Converters::class)
abstract class FieldCheckDatabase : RoomDatabase() {
    abstract fun dao(): FieldCheckDao

    companion object {
        /**
         * Volatile makes the write to INSTANCE visible to threads that take the unlocked fast path
         * in getInstance.
         */
        @Volatile
        private var INSTANCE: FieldCheckDatabase? = null

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL columns need a default so that rows which already exist receive an
                // empty string.
                db.execSQL("ALTER TABLE equipments ADD COLUMN latitude TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE equipments ADD COLUMN longitude TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing company rows get 'equipamento' as their type.
                db.execSQL("ALTER TABLE companies ADD COLUMN operationPointType TEXT NOT NULL DEFAULT 'equipamento'")
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable with no default, so existing records read NULL.
                db.execSQL("ALTER TABLE records ADD COLUMN technicalDemandId TEXT")
            }
        }

        fun getInstance(context: Context): FieldCheckDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-checks under the lock so that a thread which waited does not build a second
                // database.
                INSTANCE?.let { return it }
                // An upgrade from a version with no migration path drops and recreates all tables,
                // which loses their data.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    FieldCheckDatabase::class.java,
                    "field_check_db"
                )
                    .addMigrations(MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12)
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }

        // Inserts the default super admin when no users exist yet
        suspend fun seedIfNeeded(dao: FieldCheckDao) = withContext(Dispatchers.IO) {
            val existingUsers = dao.getAllUsers()
            if (existingUsers.isEmpty()) {
                // Insert the default Super Admin
                val superAdmin = FieldCheckUser(
                    email = "admin@fieldcheck.example",
                    name = "Field Admin",
                    password = "CHANGE_ME_PASSWORD",
                    role = UserRole.SUPER_ADMIN,
                    companyId = null
                )
                dao.insertUser(superAdmin)
            }
        }
    }
}
