package com.ez.internal.db.upgrade;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One step of a database upgrade, from one version to the next.
 */
public interface IUpgradeAction
{
    Set upgrade(UpgradeSettings connection, IProgressMonitor monitor) throws Exception;
}
