package com.ixsator.mushroomsberriesherbsfree.database;

/**
 * One name/value filter row linked to an item by itemId; both name and value are integers.
 */
public class ItemFilter extends Entity {
	
	/**
	 * Named "Id" so EntityRepository.setId can find it by reflection.
	 */
	private int Id;
	private int itemId;
	private int name;
	private int value;
	
	public ItemFilterRepository getRepository()
	{
		return ItemFilterRepository.getInstance();
	}
	
	@Override
	public int getId() {
		return Id;
	}
	
	/**
	 * @param value Item Id
	 * @return
	 */
	public ItemFilter setItemId(int value) {
		this.itemId = value;
		return this;
	}
	public int getItemId() {
		return this.itemId;
	}
	/**
	 * @param value Filter row name
	 * @return
	 */
	public ItemFilter setName(int value) {
		this.name = value;
		return this;
	}
	public int getName() {
		return this.name;
	}
	
	/**
	 * @param value Filter row value
	 * @return
	 */
	public ItemFilter setValue(int value) {
		this.value = value;
		return this;
	}
	public int getValue() {
		return this.value;
	}
}
