/*
 * Room data access for projects: observable queries for all rows newest edit first or one by
 * filename, plus insert and delete.
 */
package com.vallenex.tunnellwp.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProjectDao {
    @Query("select * from projects order by last_edited desc")
    fun getAllProjects(): LiveData<List<Project>>

    @Query("select * from projects where filename = :name")
    fun getProjectByName(name: String): LiveData<Project?>

    /**
     * Inserting an existing filename overwrites that row instead of failing. The returned Long is
     * the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(project: Project): Long

    @Delete
    fun delete(project: Project)
}
