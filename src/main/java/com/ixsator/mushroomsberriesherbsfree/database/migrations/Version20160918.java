/*
 * Migration that creates the item_parameter table in its own committed transaction, then runs the
 * CreateItemsParameters import task against it.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.ItemParameterRepository;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.tasks.CreateItemsParameters;

public class Version20160918 extends AbstractMigration {
    @Override
    protected void script(EntityManager em, SQLiteDatabase db) {
        db.beginTransaction();
        // The table must exist before the import task runs, because that task counts and truncates
        // this table.
        db.execSQL(ItemParameterRepository.getInstance().getSQLCreateTable());
        db.setTransactionSuccessful();
        db.endTransaction();

        // init is not called, so the task's totalCount keeps its default of 0.
        CreateItemsParameters migration = new CreateItemsParameters();
        migration.execute(em, db);
    }
}
