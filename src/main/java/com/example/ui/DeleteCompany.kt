package com.example.ui

import com.example.database.Company

suspend fun FieldCheckViewModel.deleteCompanyCascade(company: Company) {
    val cid = company.id
    
    // 1. Delete associated records
    val records = repository.getAllRecords().filter { it.companyId == cid }
    for (record in records) {
        repository.deleteRecord(record)
    }
    
    // 2. Delete associated equipments
    val equipments = repository.getAllEquipments().filter { it.companyId == cid }
    for (eq in equipments) {
        repository.deleteEquipment(eq)
    }
    
    // 3. Delete associated email recipients
    val recipients = repository.getAllRecipients().filter { it.companyId == cid }
    for (rec in recipients) {
        repository.deleteRecipient(rec)
    }
    
    // 4. Delete associated users
    val users = repository.getAllUsers().filter { it.companyId == cid }
    for (user in users) {
        repository.deleteUser(user)
    }
    
    // 5. Delete company
    repository.deleteCompany(company)
    
    // If the currently logged-in user belongs to the deleted company, log out
    if (_currentUser.value?.companyId != null && _currentUser.value?.companyId == cid) {
        _currentUser.value = null
    }
    
    // Also ensure active company is cleared/switched if it's the deleted one
    if (_selectedCompany.value?.id == cid) {
        // Find another active company
        val remainingCompanies = repository.getAllCompanies().filter { it.id != cid }
        if (remainingCompanies.isNotEmpty()) {
            _selectedCompany.value = remainingCompanies.first()
            activeCompanyId.value = remainingCompanies.first().id
        } else {
            _selectedCompany.value = null
            activeCompanyId.value = 0L
        }
    }
    
    reloadData()
}
