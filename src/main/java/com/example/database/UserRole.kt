/*
 * User roles; hasPermission lets SUPER_ADMIN and ADMIN pass every check.
 */
package com.example.database

enum class UserRole {
    SUPER_ADMIN, ADMIN, TECNICO
}
