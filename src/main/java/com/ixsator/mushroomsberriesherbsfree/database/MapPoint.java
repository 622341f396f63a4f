/*
 * Holds one map point linked to an item by itemId, with an icon, a name, a description and
 * coordinates. The setters return this so calls can be chained, and getRepository ties the entity
 * to MapPointRepository.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

public class MapPoint extends Entity {
    /**
     * There is no setter here; MapPointRepository assigns it through setId when it builds a point
     * from a cursor.
     */
    private int Id;
    private int itemId;
    private int icon;
    private String name;
    private String description;
    /**
     * Latitude and longitude are stored in the DOUBLE columns of the same names.
     */
    private double latitude;
    private double longitude;

    public MapPointRepository getRepository() {
        return MapPointRepository.getInstance();
    }

    public int getId() {
        return this.Id;
    }

    public MapPoint setItemId(int itemId) {
        this.itemId = itemId;
        return this;
    }

    public int getItemId() {
        return this.itemId;
    }

    public MapPoint setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public int getIcon() {
        return this.icon;
    }

    public MapPoint setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public MapPoint setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public MapPoint setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public MapPoint setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
