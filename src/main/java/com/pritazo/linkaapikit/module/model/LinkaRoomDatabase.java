/*
 * Room database that stores Linka rows in "Linka.db" at schema version 13, built once per process
 * through getInstance. The migrations from 12 and from 11 to 13 run no SQL, so an upgrade from
 * either keeps the tables as they are, and queries may run on the main thread.
 */
package com.pritazo.linkaapikit.module.model;

import android.content.Context;
import android.os.AsyncTask;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@androidx.room.Database(entities = {Linka.class}, version = 13, exportSchema = false)
public abstract class LinkaRoomDatabase extends RoomDatabase {

    // volatile makes the double-checked locking below publish a fully built instance to other
    // threads.
    private static volatile LinkaRoomDatabase instance;

    public abstract LinkaDao dao();
    static final Migration migration12To13 = new Migration(12, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
        }
    };
    static final Migration migration11To13 = new Migration(11, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
        }
    };
    public static LinkaRoomDatabase getInstance (Context context) {

        if (instance == null) {
            synchronized (LinkaRoomDatabase.class) {

                // The second check inside the lock stops two threads that both saw null from
                // building two databases.
                if (instance == null) {
                    instance =  Room.databaseBuilder(context.getApplicationContext(), LinkaRoomDatabase.class, "Linka.db")
                            .addMigrations(migration12To13, migration11To13)
                            .allowMainThreadQueries()
                            .addCallback(new RoomDatabase.Callback(){
                                @Override
                                public void onCreate (SupportSQLiteDatabase db)
                                {
                                    super.onCreate(db);
                                    // Runs only when the database file is first created;
                                    // DatabaseInitTask ignores the database it is given, and its
                                    // background step returns null without doing any work.
                                    new DatabaseInitTask(instance).execute();

                                }
                            })
                            .build();
                }
            }
        }

        return instance;

    }
    private static class DatabaseInitTask extends AsyncTask<Void, Void, Void> {
        public DatabaseInitTask(LinkaRoomDatabase db){

        }

        @Override
        protected Void doInBackground(Void...params) {
            return null;
        }
    }
}
