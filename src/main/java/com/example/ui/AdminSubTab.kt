/*
 * Defines five admin sub-tab constants.
 */
package com.example.ui

enum class AdminSubTab {
    USERS, SITES, RECIPIENTS, SERVERS, PLAN
}
