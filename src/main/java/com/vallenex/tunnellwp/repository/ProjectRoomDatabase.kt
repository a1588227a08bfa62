/*
 * Declares the Room database, which holds only the projects table at schema version 1 and exposes
 * its DAO. getInstance lazily builds one process-wide instance in the file project_database, using
 * double-checked locking.
 */
package com.vallenex.tunnellwp.repository

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [
    Project::class
], version = 1, exportSchema = false)
abstract class ProjectRoomDatabase: RoomDatabase() {

    /**
     * Room generates the implementation of this property.
     */
    abstract val projectDao: ProjectDao

    companion object{
        @Volatile
        private var INSTANCE: ProjectRoomDatabase? = null

        fun getInstance(context: Context): ProjectRoomDatabase{
            // The unlocked read returns an existing database, and the repeated check under the
            // lock stops concurrent first callers from building two.
            return INSTANCE ?: synchronized(this){
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    ProjectRoomDatabase::class.java,
                    "project_database")
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
