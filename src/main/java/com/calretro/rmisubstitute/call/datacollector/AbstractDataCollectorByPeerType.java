/*
 * Chooses which peers a collector calls from a set of peer types, which subclasses narrow by
 * overriding getDevTypesToCall, and resolves each type to device ids through the helper.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractDataCollectorByPeerType<T extends Serializable> extends AbstractDataCollector<T> {
    private static final long serialVersionUID = 1L;

    public Set<RmiPeerType> getDevTypesToCall() {
        return RmiPeerType.PCB;
    }

    protected String getParent() throws Exception {
        return DOTCOMHELPER.getParentDeviceID();
    }

    protected String[] getChildren() throws Exception {
        return DOTCOMHELPER.selfChildren();
    }

    protected String getBackupTarget() throws Exception {
        return DOTCOMHELPER.selfBackupTarget();
    }

    /**
     * Ids go into a set, so a device reached through more than one type is called once; a null
     * parent or backup target is skipped.
     */
    @Override
    protected Set<String> getPeerDevices(final RMIContext context) throws Exception {
        Set<String> res = new HashSet<String>();
        Set<RmiPeerType> devTypes = getDevTypesToCall();

        if (devTypes.contains(RmiPeerType.PARENT)) {
            String parentId = getParent();
            if (parentId != null) {
                res.add(parentId);
            }
        }
        // Children are also included for HUB when this server is DB-only, even if CHILD is not
        // requested.
        if (devTypes.contains(RmiPeerType.CHILD) || (devTypes.contains(RmiPeerType.HUB) && amIDBOnly())) {
            res.addAll(Arrays.asList(getChildren()));
        }
        if (devTypes.contains(RmiPeerType.BACKUP_TARGET)) {
            String backupTarget = getBackupTarget();
            if (backupTarget != null) {
                res.add(backupTarget);
            }
        }
        return res;
    }
}
