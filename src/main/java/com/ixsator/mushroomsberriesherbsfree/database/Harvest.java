/*
 * Holds one harvest row, the referenced item id plus type, month, decade and a day range, which
 * HarvestRepository writes to and reads from columns.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

public class Harvest extends Entity {
	
	/**
	 * No setter exists; EntityRepository.setId writes this by reflection, so the field name must
	 * match the id column Id.
	 */
	private int Id;
	private int itemId;
	private int type;
	private int month;
	private int decade;
	private int dayMin;
	private int dayMax;
	
	public HarvestRepository getRepository()
	{
		return HarvestRepository.getInstance();
	}
	
	@Override
	public int getId() {
		return Id;
	}
	
	/**
	 * @param value integer
	 * @return
	 */
	public Harvest setItemId(int value) {
		this.itemId = value;
		// Returning this lets calls chain, as in new Harvest().setItemId(3).setMonth(7), which is
		// how HarvestRepository fills an entity column by column.
		return this;
	}
	public int getItemId() {
		return this.itemId;
	}
	/**
	 * @param value integer
	 * @return
	 */
	public Harvest setType(int value) {
		this.type = value;
		return this;
	}
	public int getType() {
		return this.type;
	}
	/**
	 * @param value integer
	 * @return
	 */
	public Harvest setMonth(int value) {
		this.month = value;
		return this;
	}
	public int getMonth() {
		return this.month;
	}
	/**
	 * @param value integer
	 * @return
	 */
	public Harvest setDecade(int value) {
		this.decade = value;
		return this;
	}
	public int getDecade() {
		return this.decade;
	}
	/**
	 * @param value integer
	 * @return
	 */
	public Harvest setDayMin(int value) {
		this.dayMin = value;
		return this;
	}
	public int getDayMin() {
		return this.dayMin;
	}
	/**
	 * @param value integer
	 * @return
	 */
	public Harvest setDayMax(int value) {
		this.dayMax = value;
		return this;
	}
	public int getDayMax() {
		return this.dayMax;
	}
}
