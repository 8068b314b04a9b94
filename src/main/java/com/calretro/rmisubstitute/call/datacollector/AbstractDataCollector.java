/*
 * Gathers one value per server into a map keyed by device id, merging the local result with the
 * maps that peers return. run(context) either targets the one device set through run(context,
 * deviceId) or, by default, calls each peer from getPeerDevices except the caller, runs runSingle
 * locally unless skipThisServer says otherwise, and then merges the peer maps, rejecting any id
 * seen twice. Peer failures are handled according to getErrorMode and createErrorResult, and
 * doPostJob gets the final say on the map. Subclasses supply the peer list and the local step; the
 * other hooks have pass-through defaults.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMILoopException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.AbstractSimpleCall;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractDataCollector<T extends Serializable> extends AbstractSimpleCall<HashMap<String, T>> implements Serializable {

    protected final static String CALLPREFIX = "DataCollector.";
    private static final long serialVersionUID = 1L;

    /**
     * Set by run(context, deviceId); while it is non-null, run(context) takes the single-peer path
     * instead of fanning out. It is a non-transient field of this Serializable call.
     */
    private String m_singlePeerId = null;

    protected enum ErrorMode {
        FAIL, LOGONLY, IGNORE
    }

    private class RemoteTask implements Runnable {
        HashMap<String, T> m_result;
        Exception m_exception;
        private final RMIContext m_context;
        private final AbstractDataCollector<T> m_adc;
        final String m_deviceId;

        RemoteTask(final RMIContext context, final AbstractDataCollector<T> adc, final String deviceId) {
            m_context = context;
            m_adc = adc;
            m_deviceId = deviceId;
        }

        @Override
        public void run() {
            try {
                m_result = RMISubstituteCore.invokeThere(m_context, m_deviceId, m_adc);
            } catch (Exception e) {
                // An exception is kept only in FAIL mode; LOGONLY logs it and IGNORE drops it, and
                // in both cases m_result stays null, so the merge loop adds nothing for this peer.
                switch (getErrorMode()) {
                    case FAIL:
                        m_exception = e;
                        break;
                    case LOGONLY:
                        HELPER.defaultCatch(e);
                        break;
                    default:
                    break;
                }
            }
        }
    }

    private class RemoteThread extends Thread {
        final RemoteTask m_task;

        RemoteThread(final RemoteTask task) {
            super(task);
            m_task = task;
        }
    }

    protected boolean amIDBOnly() throws Exception {
        return DOTCOMHELPER.isSelfDbOnly();
    }

    /**
     * When the target is this server, the local result is wrapped in a map under getSelfId, and a
     * null result yields an empty map; otherwise this collector is sent toward the server that
     * routes to the target.
     */
    private HashMap<String, T> runSinglePeer(final RMIContext context) throws Exception {
        if (DOTCOMHELPER.getSelfDeviceID().equals(m_singlePeerId)) {
            HashMap<String, T> map = new HashMap<String, T>();
            T result = runSingle(context);
            if (result != null) {
                map.put(getSelfId(), result);
            }
            return map;
        }
        else {
            String serverNameToCall = DOTCOMHELPER.getServerNameTowards(m_singlePeerId);
            if (serverNameToCall == null) {
                HELPER.ERRORLOG("Error: DotcomConfig.getConfig().getServerNameTowards( deviceId ); returns null");
            }
            return RMISubstituteCore.invokeThere(context, serverNameToCall, this);
        }
    }

    public HashMap<String, T> run(final RMIContext context, final String deviceId) throws Exception {
        m_singlePeerId = deviceId;
        return runSinglePeer(context);
    }

    protected abstract Iterable<String> getPeerDevices(RMIContext context) throws Exception;

    @Override
    public HashMap<String, T> run(final RMIContext context) throws Exception {
        if (m_singlePeerId != null) {
            return runSinglePeer(context);
        }
        String callerDeviceId = context.getCallerDevice();
        Set<RemoteThread> remoteThreads = new HashSet<RemoteThread>();
        for (String deviceId : getPeerDevices(context)) {
            // The device that sent this request is skipped so the call is not sent back to where
            // it came from.
            if (deviceId.equals(callerDeviceId)) {
                continue;
            }
            RemoteThread rt = new RemoteThread(new RemoteTask(context, this, deviceId));
            // The task is run and its thread kept in the set so that its outcome can be merged
            // after the local result.
            rt.run();
            remoteThreads.add(rt);
        }

        HashMap<String, T> sitesData = new HashMap<String, T>();
        try {
            // The local result is added first, so a peer returning the same id trips the duplicate
            // check below; a null local result is left out.
            if (!skipThisServer()) {
                T result = runSingle(context);
                if (result != null) {
                    sitesData.put(getSelfId(), result);
                }
            }
        } catch (Exception e) {
            HELPER.ERRORLOG("AbstractDataCollector error: " + e.getMessage());
            throw e;
        }

        for (RemoteThread rt : remoteThreads) {
            if (rt.isAlive()) {
                rt.join();
            }
            // Example: local id A is stored, then a peer returns {A, B}; putting A returns the
            // earlier value, and RMILoopException is thrown.
            if (rt.m_task.m_result != null) {
                for (String id : rt.m_task.m_result.keySet()) {
                    T previous = sitesData.put(id, rt.m_task.m_result.get(id));
                    if (previous != null) {
                        throw new RMILoopException(context, id, "Duplicate id detected: " + id);
                    }
                }
            }
            else if (rt.m_task.m_exception != null) {
                // A subclass can turn a peer failure into an entry keyed by the peer's device id;
                // with the default null, FAIL mode rethrows the stored exception.
                T errorResult = createErrorResult(rt.m_task.m_deviceId, rt.m_task.m_exception);
                if (errorResult == null) {
                    if (getErrorMode() == ErrorMode.FAIL) {
                        throw rt.m_task.m_exception;
                    }
                    if (getErrorMode() == ErrorMode.LOGONLY) {
                        HELPER.defaultCatch(rt.m_task.m_exception);
                    }
                }
                else {
                    sitesData.put(rt.m_task.m_deviceId, errorResult);
                }
            }
        }
        return doPostJob(context, sitesData);
    }

    protected T createErrorResult(final String peerDevice, final Exception exception) {
        return null;
    }

    protected abstract T runSingle(RMIContext context) throws Exception;

    protected boolean skipThisServer() {
        return false;
    }

    protected ErrorMode getErrorMode() {
        return ErrorMode.FAIL;
    }

    protected String getSelfId() throws Exception {
        return DOTCOMHELPER.getSelfDeviceID();
    }

    protected HashMap<String, T> doPostJob(final RMIContext context, final HashMap<String, T> sitesData) {
        return sitesData;
    }
}
