/* Stand-in for simple-fb's Profile, which no registry serves: a signed-in account. */
package com.sromku.simple.fb.entities;

public class Profile {
    private final String id;
    private final String name;
    private final String email;

    public Profile(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
