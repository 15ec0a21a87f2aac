package com.evvania.katalon.session.core.model;

public class Account {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
