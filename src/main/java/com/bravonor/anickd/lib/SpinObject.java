/*
 * Instances compare equal and hash alike exactly when their getId() strings are equal, whatever
 * getName() returns; a null id throws.
 */
package com.bravonor.anickd.lib;

public abstract class SpinObject {

    public abstract String getId();
    public abstract String getName();

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SpinObject && (((SpinObject) obj).getId().equals(this.getId()));
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
