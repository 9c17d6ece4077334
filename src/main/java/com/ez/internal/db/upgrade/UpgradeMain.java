/*
 * Upgrades a cdb or ddb database by running, in order, every registered step from a given start
 * version to the last one. run checks the arguments against the table built by steps, opens a JDBC
 * connection, and hands each step the same UpgradeSettings and a fresh ConsoleMonitor. Its result
 * is the exit code: 0 after all steps ran, 2 for too few arguments or an unknown start version, 1
 * for an SQLException.
 */
package com.ez.internal.db.upgrade;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Command-line start: upgrades a cdb or ddb database from the version it is at to 1.44.
 * Arguments: cdb|ddb JDBC-URL VERSION [USER [PASSWORD]]
 */
public class UpgradeMain
{
    /**
     * Printed once the last step has run; it is not checked against the database.
     */
    static final String TARGET_VERSION = "1.44";
    /**
     * Given to every step as the settings' budget, so each phase reports work adding up to 100.
     */
    static final int ACTION_MAX_WORK = 100;

    public static void main(String[] args) throws Exception {
        // Only a nonzero code calls System.exit; on 0 main simply returns.
        int code = run(args, System.out);
        if (code != 0) {
            System.exit(code);
        }
    }

    static int run(String[] args, PrintStream out) throws Exception {
        // With fewer than three arguments no lookup is done; an unknown database name yields an
        // empty map, so no version matches and the usage text is printed.
        Map<String, IUpgradeAction> steps = args.length >= 3 ? steps(args[0]) : Map.of();
        if (args.length < 3 || !steps.containsKey(args[2])) {
            out.println("usage: UpgradeMain cdb|ddb JDBC-URL VERSION [USER [PASSWORD]]");
            out.println("  cdb starts from " + String.join(", ", steps("cdb").keySet()));
            out.println("  ddb starts from " + String.join(", ", steps("ddb").keySet()));
            return 2;
        }
        String user = args.length > 3 ? args[3] : "";
        String password = args.length > 4 ? args[4] : "";
        // An SQLException from opening the connection reaches the catch below and also gives 1.
        try (Connection connection = DriverManager.getConnection(args[1], user, password)) {
            UpgradeSettings settings = new UpgradeSettings(connection, args[0], ACTION_MAX_WORK);
            boolean reached = false;
            // The map keeps insertion order, so steps run oldest first; reached latches true at
            // the start version and stays true, so that step and all later ones run. Example: cdb
            // from 1.40 runs the 1.40, 1.41, 1.42 and 1.43 steps.
            for (Map.Entry<String, IUpgradeAction> step : steps.entrySet()) {
                reached |= step.getKey().equals(args[2]);
                if (reached) {
                    out.println(args[0] + " upgrade from " + step.getKey());
                    step.getValue().upgrade(settings, new ConsoleMonitor(out));
                }
            }
            out.println(args[0] + " database is at " + TARGET_VERSION);
            return 0;
        } catch (SQLException e) {
            out.println("SQL error: " + e.getMessage());
            return 1;
        }
    }

    /** The steps of a database, in order, keyed by the version each starts from. */
    static Map<String, IUpgradeAction> steps(String database) {
        // Keys must be inserted in version order, because run walks them in that order.
        Map<String, IUpgradeAction> steps = new LinkedHashMap<>();
        if ("cdb".equals(database)) {
            steps.put("1.37", new com.ez.internal.db.upgrade.actions.cdb.UpgVer1_37To1_38());
            steps.put("1.38", new com.ez.internal.db.upgrade.actions.cdb.UpgVer1_38To1_39());
            steps.put("1.39", new com.ez.internal.db.upgrade.actions.cdb.UpgVer1_39To1_40());
            steps.put("1.40", new com.ez.internal.db.upgrade.actions.cdb.UpgVer1_40To1_41());
            steps.put("1.41", new com.ez.internal.db.upgrade.actions.cdb.UpgVer1_41To1_42());
            steps.put("1.42", new com.ez.internal.db.upgrade.actions.cdb.UpgVer1_42To1_43());
            steps.put("1.43", new com.ez.internal.db.upgrade.actions.cdb.UpgVer1_43To1_44());
        } else if ("ddb".equals(database)) {
            steps.put("1.36", new com.ez.internal.db.upgrade.actions.ddb.UpgVer1_36To1_37());
            steps.put("1.37", new com.ez.internal.db.upgrade.actions.ddb.UpgVer1_37To1_38());
            steps.put("1.38", new com.ez.internal.db.upgrade.actions.ddb.UpgVer1_38To1_39());
            steps.put("1.39", new com.ez.internal.db.upgrade.actions.ddb.UpgVer1_39To1_40());
            steps.put("1.40", new com.ez.internal.db.upgrade.actions.ddb.UpgVer1_40To1_41());
            steps.put("1.41", new com.ez.internal.db.upgrade.actions.ddb.UpgVer1_41To1_42());
            steps.put("1.42", new com.ez.internal.db.upgrade.actions.ddb.UpgVer1_42To1_43());
            steps.put("1.43", new com.ez.internal.db.upgrade.actions.ddb.UpgVer1_43To1_44());
        }
        return steps;
    }

    /** Prints to the console what the steps report: each sub-task and the work done in it. */
    static class ConsoleMonitor extends NullProgressMonitor
    {
        private final PrintStream out;

        ConsoleMonitor(PrintStream out) {
            this.out = out;
        }

        /**
         * Sub-tasks are indented two spaces and work amounts four, so work lines read under their
         * phase; other monitor calls keep NullProgressMonitor's behaviour.
         */
        @Override
        public void subTask(String name) {
            out.println("  " + name);
        }

        @Override
        public void worked(int work) {
            out.println("    worked " + work);
        }
    }
}
