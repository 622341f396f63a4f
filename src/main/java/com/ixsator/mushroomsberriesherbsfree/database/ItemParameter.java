/*
 * Plain data record for one row of the item_parameter table: an int name and an int value attached
 * to an item's database row id, with setters that return this so they can be chained.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

public class ItemParameter extends Entity {
    /**
     * Has no setter in this class; ItemParameterRepository assigns it through the inherited setId
     * when it builds an entity from a cursor row.
     */
    private int Id;
    private int itemId;
    private int name;
    private int value;

    @Override
    public ItemParameterRepository getRepository() {
        return ItemParameterRepository.getInstance();
    }

    @Override
    public int getId() {
        return this.Id;
    }

    public ItemParameter setItemId(int itemId) {
        this.itemId = itemId;
        return this;
    }

    public int getItemId() {
        return itemId;
    }

    public ItemParameter setName(int name) {
        this.name = name;
        return this;
    }

    public int getName() {
        return name;
    }

    public ItemParameter setValue(int value) {
        this.value = value;
        return this;
    }

    public int getValue() {
        return value;
    }
}
