/*
 * Builds the repository and cloud access from a single DAO taken from the database returned by
 * AppDatabaseProvider.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.database.Contract
import com.example.database.FieldCheckRepository
import com.example.database.FieldCheckUser
import com.example.database.UserRole
import com.example.firebase.FirebaseCloudRepository

class FieldCheckViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabaseProvider.getDatabase(application)
    private val dao = db.fieldCheckDao()
    /**
     * One DAO serves all four roles.
     */
    private val repository = FieldCheckRepository(
        companyDao = dao,
        siteDao = dao,
        contractDao = dao,
        userDao = dao
    )
    /**
     * The cloud repository is built with no arguments, so it does not get the DAO that the
     * repository uses.
     */
    private val cloudRepository = FirebaseCloudRepository()
}
