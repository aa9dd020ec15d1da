/*
 * Room accessors for linka_table; Room generates their SQL and the implementation.
 */
package com.pritazo.linkaapikit.module.model;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface LinkaDao {

    /**
     * IGNORE skips a row whose MAC already exists instead of replacing it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(Linka... linkas);

    @Update
    void update(Linka... linkas);

    @Query("SELECT * from linka_table")
    List<Linka> getAll();

    /**
     * LIKE matches ASCII letters case-insensitively and treats % and _ in the argument as
     * wildcards. Room returns the first matching row, or null when none matches.
     */
    @Query("SELECT * from linka_table WHERE lock_address LIKE :lock_address")
    Linka getByLockAddress(String lock_address);
}
