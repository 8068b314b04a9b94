/*
 * Interface through which the calls ask the host server about the device network.
 * RmiSubstituteStub holds its one implementation, and invokeThere uses getUrl and getSelfDeviceID
 * to address a device and to name the caller.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.param.RmiActionType;
import com.calretro.rmisubstitute.param.core.RmiDirection;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 * What the calls ask the host server about the device network.
 */
public interface RmiDotcomHelper {
    /**
     * invokeThere passes RMISubstituteCore.PATH here and opens a POST connection on the returned
     * URL.
     */
    URL getUrl(String deviceId, String path) throws Exception;

    /**
     * Written first into every request body, so the receiving side learns which device called.
     */
    String getSelfDeviceID();

    String getParentDeviceID() throws Exception;

    Properties checkPeer(String ipAddress, String typeLetters) throws Throwable;

    boolean isSelfDbOnly();

    boolean isParentDbOnly();

    String getDeviceTowardOwner(String deviceId, boolean selfAllowed) throws Exception;

    String getServerNameTowards(String deviceId) throws Exception;

    String selfBackupTarget() throws Exception;

    String[] selfChildren() throws Exception;

    String getParentIDFromDB() throws Exception;

    boolean amIDBOnly();

    String getBackupTargetFromDB() throws Exception;

    String[] getChildrenFromDB() throws Exception;

    String readSelfID();

    boolean isSelfObjectless();

    boolean isSameDeviceVersion(String deviceId) throws Exception;

    Integer getMainVersion(String deviceId) throws Exception;

    Integer getMainVersionSelf() throws Exception;

    int doUpload(String studyDir, String deviceId, String server, String regID);

    /**
     * RmiDirection names no constant, so direction can only be null here.
     */
    String getNextToExtended(RmiPeerType peerType, String studyUID, RmiDirection direction) throws Exception;

    Iterable<String> getDevicesHavingStudy(String studyUID) throws Exception;

    Properties getHubsFromDB(RMIContext context, String[] studyUIDs);

    Iterable<String> getAllRmiPeers();

    Iterable<String> getDotcomServers(boolean onlyAttached) throws Exception;

    /**
     * RmiActionType has no constants, so each set in the returned map can only be empty.
     */
    HashMap<String, HashSet<RmiActionType>> getListActions(String listUser, String listName);
}
