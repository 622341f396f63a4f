package com.ixsator.mushroomsberriesherbsfree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.AbstractMigration;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.Version20130310;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.Version20150604;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.Version20160731;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.Version20160918;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.Version20170224;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * SQLite helper that builds and upgrades the schema through numbered migrations and offers simple
 * persist, update, remove and query helpers.
 */
public class EntityManager extends SQLiteOpenHelper {
	 
    // Database Version
    public static final int LastVersion = 5;
     
    // Database Name
    public static final String DATABASE_NAME = "mbh_db";
    
    private Context context;
    /**
     * Stays 0 on fresh install so every migration runs; onUpgrade overwrites it before migrating.
     */
    private int oldVersion = 0;
    public boolean sleepOnFirstOpen = true;
    
    private List<EntityRepository> repositories;
    private SparseArray<AbstractMigration> migrations;
    
    private Handler migrationHandler;
    
    //CONSTRUCT
    public EntityManager(Context context)
    {
        // Passing LastVersion makes SQLiteOpenHelper call onCreate or onUpgrade when the stored
        // version differs.
        super(context, DATABASE_NAME, null, LastVersion);
        
        this.context = context;
        this.repositories = new ArrayList<EntityRepository>();
        repositories.add(ItemRepository.getInstance());
        repositories.add(HarvestRepository.getInstance());
        repositories.add(MapPointRepository.getInstance());
        
        this.migrations = new SparseArray<AbstractMigration>();
        // Keys are schema versions; SparseArray keeps them sorted, so migrations run in ascending
        // order.
        this.migrations.put(1, new Version20130310());
        this.migrations.put(2, new Version20150604());
        this.migrations.put(3, new Version20160731());
        this.migrations.put(4, new Version20160918());
        this.migrations.put(5, new Version20170224());
    }
    
    public Context getContext()
    {
    	return this.context;
    }
    
    public List<EntityRepository> getRepositories()
    {
    	return this.repositories;
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
       //Pause on first open only
    	if(this.sleepOnFirstOpen)
    	{
    		try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {}
    		this.sleepOnFirstOpen = false;
    	}
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	this.migrate(db);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	// Remembered so migrate only runs keys above the installed version, e.g. old 3 runs keys 4
    	// and 5.
    	this.oldVersion = oldVersion;
    	this.migrate(db);
    }
    
	public void setMigrationHandler(Handler h)
    {
    	this.migrationHandler = h;
    }
    
	private void migrate(SQLiteDatabase db)
    {    	
    	//Notify handler that migration starts
    	if(this.migrationHandler != null)
    	{
    		// The 520 ms pauses around the start and finish messages give the handler time to
    		// react before and after the work.
    		Message msg = Message.obtain();
    		try { Thread.sleep(520); } catch (InterruptedException e) {}
    		msg.obj = 1;
    		migrationHandler.sendMessage(msg);
    	}
    	
    	for(int i = 0; i < migrations.size(); i++)
    	{
    		int key = migrations.keyAt(i);
    		// A key beyond LastVersion is ignored even if registered.
    		if(key > this.oldVersion && key <= LastVersion)
    		{
    			this.migrations.get(key).execute(this, db);
    		}
	    }
    	
    	//Notify handler that migration is finished
    	if(this.migrationHandler != null)
    	{
    		Message msg = Message.obtain();
    		msg.obj = 0;
    		migrationHandler.sendMessage(msg);
    		try { Thread.sleep(520); } catch (InterruptedException e) {}
    	}
    	// The handler is used for one migration only; it must be set again before another.
    	this.migrationHandler = null;
    	this.sleepOnFirstOpen = false;
    }
    
    
    /**
     * Saves entity. 
     * 
     * @param entity entity to persist
     * @param db database to use, or null to open a writable one
     */
    public int persist (Entity entity, SQLiteDatabase db) 
    {	
    	// A database opened here is also closed here; a caller-supplied one is left open.
    	boolean openedHere = (db == null);
    	if(openedHere)
    	{
    		db = this.getWritableDatabase();
    	}
    	entity.prePersist();
    	
    	EntityRepository repo = entity.getRepository();
    	
    	ContentValues cv = repo.getContentValues(entity);
    	// insert returns the new row id, or -1 on failure, cast to int.
    	int entityId = (int) db.insert(repo.getTableName(), null, cv);
 	       	
    	entity.postPersist();
    	if(openedHere)
    	{
    		db.close();
    	}
    	return entityId;
    }

    public int persist (Entity entity) 
    {
    	return persist(entity, null);
    }
    
    /**
     * Updates entity. 
     * 
     * @param db database to use, or null to open a writable one
     * @param entity entity to update
     * @param where conditions; if null or empty the entity id is used
     */
    public int update (SQLiteDatabase db, Entity entity, HashMap<String, String> where)
    {
    	boolean openedHere = (db == null);
    	if(openedHere)
    	{
    		db = this.getWritableDatabase();
    	}
    	entity.preUpdate();
    	
    	EntityRepository repo = entity.getRepository();	    	
    	ContentValues cv = repo.getContentValues(entity);
    	
    	//Condition
    	String cQuery = repo.getIdFieldName() + " = ?";
    	// Without where conditions the row is matched by the entity's own id.
    	String[] cParams = new String[]{String.valueOf(entity.getId())};
    	if(where != null && !where.isEmpty())
    	{
    		LinkedList<String> conditions = new LinkedList<String>();
    		for (String key : where.keySet())
    		{
    			conditions.add(key + " = ?");
			}
    		//Values
    		cParams = where.values().toArray(new String[where.size()]);
    		//Conditions Query
    		cQuery = Common.implodeArray(conditions.toArray(new String[where.size()]), " AND ");
    	}
    	
    	int result = db.update (repo.getTableName(), cv, cQuery, cParams);
    	
    	entity.postUpdate();
    	if(openedHere)
    	{
    		db.close();
    	}
    	return result;
    }
    
    public int update (SQLiteDatabase db, Entity entity)
    {
    	return update(db, entity, null);
    }
    
    public int update (Entity entity)
    {
    	return update(null, entity);
    }
    
    /**
     * Removes rows matching the conditions. 
     * 
     * @param tableName table to delete from
     * @param where conditions
     */
    public int remove (SQLiteDatabase db, String tableName, HashMap<String, String> where)
    {
    	boolean openedHere = (db == null);
    	if(openedHere)
    	{
    		db = this.getWritableDatabase();
    	}	    	
    	//Condition
		// where must not be null; an empty map yields an empty clause, which deletes every row in
		// the table.
		LinkedList<String> conditions = new LinkedList<String>();
		for (String key : where.keySet())
		{
			conditions.add(key + " = ?");
		}
		//Conditions Query
		String cQuery = Common.implodeArray(conditions.toArray(new String[where.size()]), " AND ");
		//Values
		String[] cParams = where.values().toArray(new String[where.size()]);
    	
    	int result = db.delete(tableName, cQuery, cParams);
    	if(openedHere)
    	{
    		db.close();
    	}
    	    	
    	return result;
    }
    
    /**
     * Retrieve entity from Database by its repository and its Id. 
     * returns Entity
     */
    public Entity find(EntityRepository repository, int entityId)
    {
    	// Looks up by the repository's id column, e.g. Id = "5".
    	Map<String, String> q = new HashMap<String, String>();
    	q.put(repository.getIdFieldName(), String.valueOf(entityId));
    	return findOneBy(repository, q);
    }
    
    /**
     * Retrieve entity from Database by its repository and values. 
     * returns Entity
     */
    public Entity findOneBy(SQLiteDatabase db, EntityRepository repository, Map<String, String> values)
    {
    	boolean openedHere = (db == null);
    	if(openedHere)
    	{
    		db = this.getReadableDatabase();
    	}
    	
    	//Build query
    	List<String> fields = new LinkedList<String>();
    	Entity object = null;
    	
    	//Build fields list and params
    	for (Map.Entry<String, String> entry : values.entrySet())
    	{
    		fields.add(entry.getKey() + " = ?");
    	}
    	
    	String whereClause = Common.implodeArray(
    			fields.toArray(new String[values.size()]), " AND "
    	);
    	String[] whereArgs = values.values().toArray(new String[values.size()]);    	
    	
    	Cursor cursor = db.query(
    			repository.getTableName(), 
    			repository.getFieldNames(), 
				whereClause, 
				whereArgs, 
				null, null, null, null
		);
    	
        // Only the first matching row is built; null is returned when none match.
        if (cursor != null && cursor.moveToFirst()) 
        {
        	object = repository.buildEntityFromCursorData(cursor);
        	object.postLoad();
        }
        
    	if(cursor != null) {
    		cursor.close();
    	}    	
    	if(openedHere) {
    		db.close();
    	}
    	
        return object;
    }
    
    public Entity findOneBy(EntityRepository repository, Map<String, String> values)
    {
    	return findOneBy(null, repository, values);
    }
    
    /**
     * Finds all entities in table. 
     * 
     * @param repository repository of the table
     * @param order currently not applied to the query
     * 
     * @return List of all entities
     */
    public List<Entity> findAll (EntityRepository repository, String order)
    {
    	String selectQuery = "SELECT  * FROM " + repository.getTableName();
 
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<Entity> Retval = repository.selectToList(cursor);
        
        cursor.close();
        db.close();
        return Retval;
    }
    
    public List<Entity> findAll (EntityRepository repository)
    {
    	return findAll(repository, null);
    }
    
    /**
     * Returns count of entities in table
     * 
     * @param repository repository of the table
     * @param where conditions
     * @return int count
     */
    public int count (SQLiteDatabase db, EntityRepository repository, HashMap<String, String> where)
    {
    	String queryConds = "";
    	String[] whereArgs = null;
	    //Building condition
	    if(!where.isEmpty())
	    {
	    	queryConds += "WHERE ";
	    	LinkedList<String> q = new LinkedList<String>();
	    	for (String key : where.keySet())
			{
				q.add(key + " = ?");
			}
	    	queryConds += Common.implodeArray(q.toArray(new String[q.size()]), " AND ");
	    	whereArgs = where.values().toArray(new String[where.size()]);
	    }
	    
	    boolean openedHere = (db == null);
    	if(openedHere)
    	{
    		db = this.getReadableDatabase();
    	}
	    Cursor cursor = db.rawQuery(
	    		"SELECT COUNT(*) FROM " + repository.getTableName() + 
	    		" "+queryConds, 
	    		whereArgs
    		);
	    cursor.moveToFirst();
	    int Retval = cursor.getInt(0);
	    cursor.close();	    
    	if(openedHere)
    	{
    		db.close();
    	}
	    return Retval;
    }
    
    /**
     * Returns count of all entities in table
     */
    public int count (SQLiteDatabase db, EntityRepository repository)
    {
    	return count(db, repository, new HashMap<String, String>());
    }
    
    /**
     * Removes all rows of the repository's table
     */
    public int truncate (SQLiteDatabase db, EntityRepository repository)
    {
    	return remove(db, repository.getTableName(), new HashMap<String, String>());
    }
    
    /**
     * Opens and closes its own database on each call; returns this so calls can be chained.
     */
    public EntityManager write(String sql) throws SQLException
    {
    	SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
		db.close();
		return this;
    }
    
    public EntityManager setId(Entity e, Integer id)
    {
    	e.getRepository().setId(e, id);
    	return this;
    }
}
