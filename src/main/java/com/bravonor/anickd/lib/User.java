/*
 * Holds one user: the id is the lookup key, the name is what a spinner shows, and getLevel gives
 * the auth id that unlock checks compare with the allowed levels.
 */
package com.bravonor.anickd.lib;

public class User extends SpinObject {

    private String id;
    private String name;
    private String password;
    private String dept_id;
    private String auth_id;
    private String status;

    public User(String id, String name, String password, String dept_id, String auth_id, String status) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.dept_id = dept_id;
        this.auth_id = auth_id;
        this.status = status;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The auth id; the LEVEL_PERMIT_* settings list the auth ids allowed.
     */
    public String getLevel() {
        return auth_id;
    }
}
