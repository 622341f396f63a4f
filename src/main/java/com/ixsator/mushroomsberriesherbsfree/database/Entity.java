package com.ixsator.mushroomsberriesherbsfree.database;

/**
 * Base class for rows handled by EntityManager. Each subclass names its repository and exposes its
 * primary key; the hooks below do nothing unless overridden.
 */
abstract public class Entity {
	abstract public EntityRepository getRepository();
	abstract public int getId();
	
	/**
	 * After constructing and just before persisting into database.
	 */
	public void prePersist ()
	{
	}
	/**
	 * Just after persisting into database.
	 */
	public void postPersist ()
	{
	}
	/**
	 * Just before updating entity into database.
	 */
	public void preUpdate ()
	{
	}
	/**
	 * Just after updating entity into database.
	 */
	public void postUpdate ()
	{
	}
	/**
	 * After building entity from databases row.
	 */
	public void postLoad ()
	{
	}
	
}
