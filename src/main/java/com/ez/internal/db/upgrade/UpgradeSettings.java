package com.ez.internal.db.upgrade;

import java.sql.Connection;

/**
 * What every upgrade step is handed: the open connection of the database being upgraded, which
 * database that is ("cdb" or "ddb") and the work budget each phase of a step is given.
 */
public class UpgradeSettings
{
    private final Connection connection;
    private final String database;
    private final int actionMaxWork;

    public UpgradeSettings(Connection connection, String database, int actionMaxWork) {
        this.connection = connection;
        this.database = database;
        this.actionMaxWork = actionMaxWork;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public int getActionMaxWork() {
        return actionMaxWork;
    }
}
