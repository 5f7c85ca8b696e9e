package com.example.database

import androidx.room.TypeConverter

/**
 * Stores the enums by name, as the backup and the cloud sync do.
 */
class Converters {
    @TypeConverter
    fun fromRecordStatus(status: RecordStatus): String = status.name

    @TypeConverter
    fun toRecordStatus(name: String): RecordStatus = RecordStatus.valueOf(name)

    @TypeConverter
    fun fromUserRole(role: UserRole): String = role.name

    @TypeConverter
    fun toUserRole(name: String): UserRole = UserRole.valueOf(name)
}
