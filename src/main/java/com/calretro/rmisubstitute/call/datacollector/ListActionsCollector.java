/*
 * Gathers, per device, the action types a named list allows by running the helper's getListActions
 * locally and on the peers whose types are in RmiPeerType.PC.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.param.RmiActionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Collecting the actions of a list from the parent and child servers.
 */
public final class ListActionsCollector extends AbstractDataCollectorByPeerType<HashMap<String, HashSet<RmiActionType>>> {
    public final static String CALLNAME = CALLPREFIX + "ListActions";
    private static final long serialVersionUID = 1L;

    final private String m_listUser;
    final private String m_listName;

    @Override
    public final String getCallName() {
        return CALLNAME;
    }

    public ListActionsCollector(final String listUser, final String listName) {
        m_listUser = listUser;
        m_listName = listName;
    }

    /**
     * With LOGONLY, a failing peer is logged and left out of the map, so the call still returns
     * whatever the other servers and this one supplied.
     */
    @Override
    protected ErrorMode getErrorMode() {
        return ErrorMode.LOGONLY;
    }

    @Override
    public Set<RmiPeerType> getDevTypesToCall() {
        return RmiPeerType.PC;
    }

    @Override
    protected HashMap<String, HashSet<RmiActionType>> runSingle(RMIContext context) throws Exception {
        return DOTCOMHELPER.getListActions(m_listUser, m_listName);
    }
}
