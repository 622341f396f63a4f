/*
 * Lazily creates one EntityManager on the application context and keeps it in a static field, so
 * every subclassing activity shares the same database helper.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class EntityManagerActivity extends AppCompatActivity  {

    protected static EntityManager em;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.getEntityManager();
	}
	
	public EntityManager getEntityManager()
	{
		if(em == null)
		{
			em = new EntityManager(this.getApplicationContext());
		}
		return em;
	}
}
