/*
 * A plain id and name pair for spinners; SpinAdapter shows the name and finds an item by its id.
 */
package com.bravonor.anickd.lib;

public class PendingMaster extends SpinObject {

    private String id;
    private String name;

    public PendingMaster(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
