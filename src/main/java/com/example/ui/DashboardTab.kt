/*
 * Defines the three dashboard tab constants.
 */
package com.example.ui

enum class DashboardTab {
    REGISTROS, DEMANDAS, ADMIN_PANEL
}
