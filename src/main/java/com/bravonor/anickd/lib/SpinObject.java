package com.bravonor.anickd.lib;

public abstract class SpinObject {

    public abstract String getId();
    public abstract String getName();

    @Override
    public boolean equals(Object obj) {
        // Equality rests on getId() alone; getName() plays no part.
        return (((SpinObject) obj).getId().equals(this.getId()));
    }
}
