/*
 * Room entity for the projects table, with one row per project filename and an edit timestamp in
 * epoch milliseconds.
 */
package com.vallenex.tunnellwp.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "projects")
data class Project(
    @PrimaryKey
    var filename: String,
    @ColumnInfo(name = "last_edited")
    var lastEdited: Long = System.currentTimeMillis()
)
