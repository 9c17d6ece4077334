package com.ez.internal.db.upgrade;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs one step's statements on the settings' database. They are read from the resource
 * {@code <database>/<version>-<phase>.sql} beside this class, one statement a line, and each is
 * prepared and executed in file order. A failing statement's SQLException leaves the step.
 */
public class PrepareAndExecuteStmts
{
    private final UpgradeSettings settings;
    private final String version;
    private IProgressMonitor monitor;

    public PrepareAndExecuteStmts(UpgradeSettings settings, String version) {
        this.settings = settings;
        this.version = version;
    }

    public void setProgressMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public void upgradeAlterDB(int maxWork) throws IOException, SQLException {
        execute("alter", maxWork);
    }

    public void upgradeInsertDB(int maxWork) throws IOException, SQLException {
        execute("insert", maxWork);
    }

    /** Runs one phase; the units reported as worked add up to maxWork. */
    private void execute(String phase, int maxWork) throws IOException, SQLException {
        List<String> statements = read(phase);
        monitor.subTask(settings.getDatabase() + " " + version + " " + phase);
        int done = 0;
        for (int i = 0; i < statements.size(); i++) {
            try (PreparedStatement stmt = settings.getConnection().prepareStatement(statements.get(i))) {
                stmt.execute();
            }
            int reached = maxWork * (i + 1) / statements.size();
            monitor.worked(reached - done);
            done = reached;
        }
    }

    private List<String> read(String phase) throws IOException {
        String name = settings.getDatabase() + "/" + version + "-" + phase + ".sql";
        InputStream in = PrepareAndExecuteStmts.class.getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException("No statements for " + name);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
        }
    }
}
