/*
 * Base for database migrations: execute runs preScript, then the subclass's script, then
 * postScript, and both hooks do nothing unless overridden.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;

public abstract class AbstractMigration {
    public AbstractMigration() {

    }

    public void execute(EntityManager em, SQLiteDatabase db) {
        preScript();
        script(em, db);
        postScript();
    }

    protected void preScript() {

    }

    protected abstract void script(EntityManager em, SQLiteDatabase db);

    protected void postScript() {

    }
}
