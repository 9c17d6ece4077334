/*
 * Runs the "1.36-1.37" step with a single insert phase and no alter phase, using one
 * PrepareAndExecuteStmts built from the given settings.
 */
package com.ez.internal.db.upgrade.actions.ddb;

import com.ez.internal.db.upgrade.IUpgradeAction;
import com.ez.internal.db.upgrade.PrepareAndExecuteStmts;
import com.ez.internal.db.upgrade.UpgradeSettings;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class UpgVer1_36To1_37 implements IUpgradeAction
{
	public static final String COPYRIGHT = "\n" + //$NON-NLS-1$
    "\n" + //$NON-NLS-1$
    "Licensed Materials - Property of Example Vendor\n" + //$NON-NLS-1$
    "5737-B16\n" + //$NON-NLS-1$
    "\ufffd\ufffd Copyright Example Vendor 2003, 2016.\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
    "restricted by GSA ADP Schedule Contract with Example Vendor.\n" + //$NON-NLS-1$
    "\n"; 

    public UpgVer1_36To1_37() {
    }

    /**
     * The set handed back is always empty, because typeBuild gets no elements. Any exception from
     * the insert phase leaves the method unhandled.
     */
    public Set upgrade(UpgradeSettings connection, IProgressMonitor monitor) throws Exception{
        Set<Integer>typeBuild = new HashSet<Integer>();
        PrepareAndExecuteStmts stmts=new PrepareAndExecuteStmts(connection, "1.36-1.37");

        // The caller's monitor is attached before the insert phase begins, so that phase runs with
        // it from the start.
        stmts.setProgressMonitor(monitor);
        // The whole budget goes to the single phase.
        stmts.upgradeInsertDB(connection.getActionMaxWork());
        return typeBuild;
    }
}
