package com.lantetor.sprintdrive.db.constants;

/**
 * Base of the table descriptors: holds the table name that SQL is built with.
 */
public class DbTable {

    public final String name;

    public DbTable(String name) {
        this.name = name;
    }
}
