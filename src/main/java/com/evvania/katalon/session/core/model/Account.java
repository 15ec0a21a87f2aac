/*
 * An account record whose id is a nullable Long, null until set.
 */
package com.evvania.katalon.session.core.model;

public class Account {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
