/*
 * Room data access interface over six tables: companies, users, equipments, contracts, recipients
 * and records. Each entity has suspend calls to insert, delete and list all rows, and most also
 * have update and single-row lookups. Every insert uses REPLACE, so a row whose primary key
 * already exists overwrites the stored one instead of failing.
 */
package com.example.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * Insert methods that return Long give the row id of the written row. For a Company or Equipment
 * passed with id 0, this is the newly generated key.
 */
@Dao
interface FieldCheckDao {
    // Empresas
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCompany(company: Company): Long

    /**
     * Update and delete match rows by primary key. An entity whose key has no row changes nothing.
     */
    @Update
    suspend fun updateCompany(company: Company)

    @Delete
    suspend fun deleteCompany(company: Company)

    /**
     * Returns null when no company has that id.
     */
    @Query("SELECT * FROM companies WHERE id = :id")
    suspend fun getCompanyById(id: Long): Company?

    @Query("SELECT * FROM companies")
    suspend fun getAllCompanies(): List<Company>

    // Usuarios
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: FieldCheckUser)

    @Update
    suspend fun updateUser(user: FieldCheckUser)

    @Delete
    suspend fun deleteUser(user: FieldCheckUser)

    /**
     * If several users share the email, LIMIT 1 returns only one of them, and it returns null if
     * none match.
     */
    @Query("SELECT * FROM users WHERE email = :email LIMIT 1")
    suspend fun getUserByEmail(email: String): FieldCheckUser?

    @Query("SELECT * FROM users")
    suspend fun getAllUsers(): List<FieldCheckUser>

    // Equipamentos
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEquipment(equipment: Equipment): Long

    @Update
    suspend fun updateEquipment(equipment: Equipment)

    @Delete
    suspend fun deleteEquipment(equipment: Equipment)

    /**
     * Rows with a null remoteId never match, since SQL equality with NULL is never true.
     */
    @Query("SELECT * FROM equipments WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getEquipmentByRemoteId(remoteId: String): Equipment?

    @Query("SELECT * FROM equipments")
    suspend fun getAllEquipments(): List<Equipment>

    // Contratos
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContract(contract: Contract)

    @Delete
    suspend fun deleteContract(contract: Contract)

    @Query("SELECT * FROM contracts")
    suspend fun getAllContracts(): List<Contract>

    // Destinatarios de relatorio
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecipient(recipient: RecipientEmail)

    @Delete
    suspend fun deleteRecipient(recipient: RecipientEmail)

    @Query("SELECT * FROM recipients")
    suspend fun getAllRecipients(): List<RecipientEmail>

    // Registros
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: FieldCheckRecord): Long

    @Update
    suspend fun updateRecord(record: FieldCheckRecord)

    @Delete
    suspend fun deleteRecord(record: FieldCheckRecord)

    @Query("SELECT * FROM records WHERE id = :id")
    suspend fun getRecordById(id: Long): FieldCheckRecord?

    @Query("SELECT * FROM records WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getRecordByRemoteId(remoteId: String): FieldCheckRecord?

    @Query("SELECT * FROM records")
    suspend fun getAllRecords(): List<FieldCheckRecord>

    /**
     * Deletes by id without loading the entity first. An unknown id removes nothing.
     */
    @Query("DELETE FROM records WHERE id = :id")
    suspend fun deleteRecordById(id: Long)
}
