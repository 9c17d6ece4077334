/*
 * Performs the "1.37-1.38" step by running the alter statements and then the insert statements
 * through one PrepareAndExecuteStmts bound to the settings.
 */
package com.ez.internal.db.upgrade.actions.ddb;

import com.ez.internal.db.upgrade.IUpgradeAction;
import com.ez.internal.db.upgrade.PrepareAndExecuteStmts;
import com.ez.internal.db.upgrade.UpgradeSettings;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class UpgVer1_37To1_38 implements IUpgradeAction
{
    public static final String COPYRIGHT = "\n" + //$NON-NLS-1$
    "\n" + //$NON-NLS-1$
    "Licensed Materials - Property of Example Vendor\n" + //$NON-NLS-1$
    "5737-B16\n" + //$NON-NLS-1$
    "\ufffd\ufffd Copyright Example Vendor 2003, 2016.\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
    "restricted by GSA ADP Schedule Contract with Example Vendor.\n" + //$NON-NLS-1$
    "\n"; 
    
    public UpgVer1_37To1_38() {
    }

    /**
     * Every call yields a new, empty set, since typeBuild is never filled. Exceptions from either
     * phase are passed straight to the caller.
     */
    public Set upgrade( UpgradeSettings connection, IProgressMonitor monitor)  throws Exception
    {
        Set<Integer>typeBuild = new HashSet<Integer>();
        PrepareAndExecuteStmts stmts=new PrepareAndExecuteStmts(connection, "1.37-1.38");
        stmts.setProgressMonitor(monitor);
        // Alter precedes insert, and both are given the full getActionMaxWork() value instead of a
        // share of it. A throw here means insert never runs.
        stmts.upgradeAlterDB(connection.getActionMaxWork());
        stmts.upgradeInsertDB(connection.getActionMaxWork());
        return typeBuild;
    }

}
