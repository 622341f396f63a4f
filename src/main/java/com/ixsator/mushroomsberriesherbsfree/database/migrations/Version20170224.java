/*
 * Migration that runs the filter import and then the parameter import, passing each an expected
 * row count. Each task reloads its table from XML only when the table now holds fewer rows than
 * that count.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.tasks.CreateItemsFilters;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.tasks.CreateItemsParameters;

public class Version20170224 extends AbstractMigration {

    @Override
    protected void script(EntityManager em, SQLiteDatabase db) {
        CreateItemsFilters migrationFilters = new CreateItemsFilters();
        // The number given to init is compared with the table's current row count, so a table that
        // already holds at least that many rows is left untouched.
        migrationFilters.init(4873);
        migrationFilters.execute(em, db);

        CreateItemsParameters migrationParameters = new CreateItemsParameters();
        migrationParameters.init(93);
        migrationParameters.execute(em, db);
    }
}
