/*
 * Tests the upgrade steps, the statement runner and the command-line start against in-memory H2
 * databases. Each test instance names its own database and holds a connection to it, so the
 * database lives for the whole test and run, which connects to the same URL, sees the tables the
 * test made. RecordingMonitor captures sub-task names and work amounts in call order so progress
 * can be asserted exactly.
 */
package com.ez.internal.db.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ez.internal.db.upgrade.actions.ddb.UpgVer1_37To1_38;

class UpgradeTest
{
    private static int databases;
    /**
     * JUnit makes a new instance per test by default, so the pre-increment gives each test a fresh
     * name: upgrade1, upgrade2 and so on.
     */
    private final String url = "jdbc:h2:mem:upgrade" + ++databases;
    private final Connection connection = open();
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /**
     * Closing the last connection discards an H2 in-memory database, so nothing carries over
     * between tests.
     */
    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    @Test
    void stepRunsAlterThenInsertAndReportsItsBudget() throws Exception {
        createVersionTable("1.37");
        RecordingMonitor monitor = new RecordingMonitor();
        new UpgVer1_37To1_38().upgrade(new UpgradeSettings(connection, "ddb", 100), monitor);
        assertEquals(List.of("1.37", "1.38"), versions());
        assertEquals(List.of("VERSION", "V1_38"), columns());
        // One "worked 100" per phase means each phase's file holds a single statement: 100 * 1 / 1
        // = 100.
        assertEquals(List.of("ddb 1.37-1.38 alter", "worked 100", "ddb 1.37-1.38 insert", "worked 100"),
            monitor.reports);
    }

    @Test
    void statementsRunInFileOrderAndWorkAddsUpToTheBudget() throws Exception {
        RecordingMonitor monitor = new RecordingMonitor();
        PrepareAndExecuteStmts stmts = new PrepareAndExecuteStmts(new UpgradeSettings(connection, "test", 10), "1.0-1.1");
        stmts.setProgressMonitor(monitor);
        stmts.upgradeAlterDB(10);
        assertEquals(List.of("1", "2"), column("SELECT N FROM T"));
        // Three statements on a budget of 10: 10*1/3 = 3, then 10*2/3 = 6 gives 3 more, then
        // 10*3/3 = 10 gives the last 4, so the total is exactly 10.
        assertEquals(List.of("test 1.0-1.1 alter", "worked 3", "worked 3", "worked 4"), monitor.reports);
    }

    @Test
    void failingStatementLeavesTheStep() throws Exception {
        RecordingMonitor monitor = new RecordingMonitor();
        // Without a DB_VERSION table the alter phase fails on its first statement and the
        // SQLException leaves upgrade.
        assertThrows(SQLException.class,
            () -> new UpgVer1_37To1_38().upgrade(new UpgradeSettings(connection, "ddb", 100), monitor));
        // The sub-task is reported before any statement runs, but no work, since the failing
        // statement ends the loop.
        assertEquals(List.of("ddb 1.37-1.38 alter"), monitor.reports);
        assertEquals(List.of(), column("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"));
    }

    @Test
    void startUpgradesCdbFrom1_37To1_44() throws Exception {
        createVersionTable("1.37");
        assertEquals(0, run("cdb", url, "1.37"));
        assertEquals(List.of("1.37", "1.38", "1.39", "1.40", "1.41", "1.42", "1.43", "1.44"), versions());
        // The expected columns end at V1_43 although the versions reach 1.44.
        assertEquals(List.of("VERSION", "V1_38", "V1_39", "V1_40", "V1_41", "V1_42", "V1_43"), columns());
        assertTrue(console.toString(StandardCharsets.UTF_8).contains("cdb database is at 1.44"));
    }

    @Test
    void startUpgradesDdbFrom1_36To1_44() throws Exception {
        createVersionTable("1.36");
        assertEquals(0, run("ddb", url, "1.36"));
        assertEquals(List.of("1.36", "1.37", "1.38", "1.39", "1.40", "1.41", "1.42", "1.43", "1.44"), versions());
        // For ddb the expected columns start at V1_38 although the upgrade starts at 1.36, and end
        // at V1_44.
        assertEquals(List.of("VERSION", "V1_38", "V1_39", "V1_40", "V1_41", "V1_42", "V1_43", "V1_44"), columns());
    }

    @Test
    void startRefusesWhatHasNoStepAndReportsSqlErrors() throws Exception {
        createVersionTable("1.36");
        // cdb has no 1.36 step, xdb has no steps at all, and two arguments are too few; each gives
        // 2 and leaves the database untouched.
        assertEquals(2, run("cdb", url, "1.36"));
        assertEquals(2, run("xdb", url, "1.37"));
        assertEquals(2, run("ddb", url));
        assertEquals(List.of("1.36"), versions());
        assertEquals(List.of("VERSION"), columns());
        assertTrue(console.toString(StandardCharsets.UTF_8).contains("ddb starts from 1.36"));

        try (Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE DB_VERSION");
        }
        // With DB_VERSION gone the first ddb step's SQL fails, and run turns the SQLException into
        // 1.
        assertEquals(1, run("ddb", url, "1.36"));
        assertTrue(console.toString(StandardCharsets.UTF_8).contains("SQL error"));
    }

    private int run(String... args) throws Exception {
        // console collects the output of every run in a test; autoflush pushes each println into
        // it before the assertions read it.
        return UpgradeMain.run(args, new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    /**
     * Field initializers of a class with only the default constructor cannot throw checked
     * exceptions, so the SQLException is wrapped.
     */
    private Connection open() {
        try {
            return DriverManager.getConnection(url, "", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void createVersionTable(String version) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE DB_VERSION (VERSION VARCHAR(10))");
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO DB_VERSION (VERSION) VALUES (?)")) {
            insert.setString(1, version);
            insert.execute();
        }
    }

    private List<String> versions() throws SQLException {
        // Versions compare as strings; all have the form 1.NN, so string order matches version
        // order.
        return column("SELECT VERSION FROM DB_VERSION ORDER BY VERSION");
    }

    private List<String> columns() throws SQLException {
        return column("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'DB_VERSION' ORDER BY ORDINAL_POSITION");
    }

    private List<String> column(String query) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /**
     * Both kinds of report go into one list, so their interleaving is checked, not only their
     * values.
     */
    private static class RecordingMonitor extends NullProgressMonitor
    {
        final List<String> reports = new ArrayList<>();

        @Override
        public void subTask(String name) {
            reports.add(name);
        }

        @Override
        public void worked(int work) {
            reports.add("worked " + work);
        }
    }
}
