package com.ixsator.mushroomsberriesherbsfree.database;

/**
 * 
 * Items Beans for basic mushrooms, berries, herbs and other possible items
 */
public class Item extends Entity {
	
	/**
	 * Name must stay "Id" to match ItemRepository's id column for reflective setId.
	 */
	private int Id;
	private int categoryId;
	/**
	 * Kept apart from Id, the primary key.
	 */
	private int itemId;
	private int edibilityId;
	private String title;
	private String titleAdvanced;
	private String additional;
	private String prologue;
	private String text;
	private String notes;
	private int harvestType;
	
	public ItemRepository getRepository()
	{
		return ItemRepository.getInstance();
	}
	
	@Override
	public int getId() {
		return Id;
	}
	
	/**
	 * @param value integer
	 * @return
	 */
	public Item setCategoryId(int value) {
		this.categoryId = value;
		return this;
	}
	public int getCategoryId() {
		return this.categoryId;
	}
	/**
	 * @param value integer
	 * @return
	 */
	public Item setItemId(int value) {
		this.itemId = value;
		return this;
	}
	public int getItemId() {
		return this.itemId;
	}
	/**
	 * @param value integer
	 * @return
	 */
	public Item setEdibilityId(int value) {
		this.edibilityId = value;
		return this;
	}
	public int getEdibilityId() {
		return this.edibilityId;
	}
	/**
	 * @param value String
	 * @return
	 */
	public Item setTitle(String value) {
		this.title = value;
		return this;
	}
	public String getTitle() {
		return this.title;
	}
	/**
	 * @param value String
	 * @return
	 */
	public Item setTitleAdvanced(String value) {
		this.titleAdvanced = value;
		return this;
	}
	public String getTitleAdvanced() {
		return this.titleAdvanced;
	}
	/**
	 * @param value String
	 * @return
	 */
	public Item setAdditional(String value) {
		this.additional = value;
		return this;
	}
	public String getAdditional() {
		return this.additional;
	}
	/**
	 * @param value String
	 * @return
	 */
	public Item setPrologue(String value) {
		this.prologue = value;
		return this;
	}
	public String getPrologue() {
		return this.prologue;
	}
	/**
	 * @param value String
	 * @return
	 */
	public Item setText(String value) {
		this.text = value;
		return this;
	}
	public String getText() {
		return this.text;
	}
	/**
	 * @param value String
	 * @return
	 */
	public Item setNotes(String value) {
		this.notes = value;
		return this;
	}
	public String getNotes() {
		return this.notes;
	}
	/**
	 * @param value integer
	 * @return
	 */
	public Item setHarvestType(int value) {
		this.harvestType = value;
		return this;
	}
	public int getHarvestType() {
		return this.harvestType;
	}	
}
