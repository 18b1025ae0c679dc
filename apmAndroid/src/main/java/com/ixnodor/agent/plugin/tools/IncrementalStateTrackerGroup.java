/*
 * Keeps one IncrementalStateTracker per group name. At creation it either loads the trackers from
 * a serialization file or deletes that file, and store writes them back only when something
 * changed. getVerifier and getJarVerifier hand out callbacks that either check classes against
 * stored state or record new state. Every recording or removal sets modifiedIncrementalState, and
 * nothing reaches disk until store runs.
 */
package com.ixnodor.agent.plugin.tools;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.plugin.exception.InvalidIncrementalStateException;
import com.ixnodor.agent.plugin.transformation.IncrementalStateVerifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IncrementalStateTrackerGroup {

    private Map<String, IncrementalStateTracker> incrementalState;
    /**
     * True when the map may differ from the file, or when the file was discarded. store writes
     * only in that case.
     */
    private boolean modifiedIncrementalState;
    private Path serializationFile;

    IncrementalStateTrackerGroup(Map<String, IncrementalStateTracker> incrementalState, boolean modifiedIncrementalState, Path serializationFile) {
        this.incrementalState = incrementalState;
        this.modifiedIncrementalState = modifiedIncrementalState;
        this.serializationFile = serializationFile;
    }

    /**
     * Any failure while reading, including a missing file, is logged and turned into
     * InvalidIncrementalStateException. Callers then handle one checked type for unusable state.
     */
    public static IncrementalStateTrackerGroup create(Path serializationFile, boolean isIncremental) throws InvalidIncrementalStateException, IOException {
        if (isIncremental) {
            try {
                return createFromIncrementalState(serializationFile);
            } catch (Exception e) {
                CLog.i("invalid incremental state file ",true,e);
                throw new InvalidIncrementalStateException();
            }
        }
        return createFromNonIncrementalState(serializationFile);
    }

    /**
     * Deletion errors are printed and ignored. The empty map is marked modified so that the next
     * store writes a fresh file.
     */
    private static IncrementalStateTrackerGroup createFromNonIncrementalState(Path serializationFile) throws IOException {
        try {
            Files.deleteIfExists(serializationFile);
        }catch (Exception e){
            System.out.println("file delete: "+e);
        }
        Map<String, IncrementalStateTracker> trackerMap = new HashMap<>();
        return new IncrementalStateTrackerGroup(trackerMap, true, serializationFile);

    }

    private static IncrementalStateTrackerGroup createFromIncrementalState(Path serializationFile) throws IOException {
        Map<String, IncrementalStateTracker> incrementalState = IncrementalStateUtil.readIncrementalState(serializationFile);
        return new IncrementalStateTrackerGroup(incrementalState, false, serializationFile);
    }

    public void store() throws IOException {
        if (modifiedIncrementalState) {
            IncrementalStateUtil.storeIncrementalState(serializationFile, incrementalState);
        }
    }

    /**
     * Returns false when the group or the class is unknown. Only an actual removal marks the state
     * as modified.
     */
    public boolean removeClass(String groupName, String className) {
        IncrementalStateTracker oldValues = incrementalState.get(groupName);
        if (oldValues == null || !oldValues.removeClass(className)) {
            return false;
        } else {
            modifiedIncrementalState = true;
            return true;
        }

    }

    public boolean removeGroup(String groupName) {
        IncrementalStateTracker oldValues = incrementalState.remove(groupName);
        if (oldValues == null) {
            return false;
        } else {
            CLog.i("Remove incremental state for group %s", true, new String[]{groupName});

            modifiedIncrementalState = true;
            return true;
        }

    }

    /**
     * With verify true, an unknown group throws, and the callback only compares through
     * IncrementalStateTracker.verify. There a class missing from the stored state fails, and
     * nothing is marked modified. With verify false, the group's tracker is created if needed and
     * the state is marked modified at once. The callback then records each class's keys and
     * returns true.
     */
    public IncrementalStateVerifier getVerifier(String groupName, boolean verify) throws InvalidIncrementalStateException {
        IncrementalStateTracker tracker = incrementalState.get(groupName);
        if (verify) {
            if (tracker == null) {
                throw new InvalidIncrementalStateException();
            }

            IncrementalStateTracker finalTracker = Objects.requireNonNull(tracker);
            return new IncrementalStateVerifier() {
                @Override
                public boolean verify(String className, List<String> sensorKeys) {
                    return finalTracker.verify(className, sensorKeys);
                }
            };
        } else {
            if (tracker == null) {
                tracker = new IncrementalStateTracker();
                incrementalState.put(groupName, tracker);
            }

            modifiedIncrementalState = true;
            IncrementalStateTracker stateTracker = Objects.requireNonNull(tracker);
            return (new IncrementalStateVerifier() {
                @Override
                public boolean verify(String className, List<String> sensorKeys) {
                    return stateTracker.trackNewClass(className, sensorKeys);
                }
            });
        }
    }

    /**
     * With verify true, the group's tracker is swapped for an empty one, and the method throws if
     * no old tracker existed. The verifiers are joined by andThen. One records keys in the new
     * tracker, and the other checks them against the old one with verifyJarChanged, which accepts
     * classes the old state lacks.
     */
    public IncrementalStateVerifier getJarVerifier(String groupName, boolean verify) throws InvalidIncrementalStateException {
        if (!verify)
            return getVerifier(groupName, false);
        IncrementalStateTracker newTracker = new IncrementalStateTracker();

        IncrementalStateTracker oldTracker = incrementalState.put(groupName, newTracker);
        if (oldTracker == null) {
            throw new InvalidIncrementalStateException();
        }
        modifiedIncrementalState = true;
        IncrementalStateVerifier verifier = new IncrementalStateVerifier() {
            @Override
            public boolean verify(String className, List<String> sensorKeys) {
                return oldTracker.verifyJarChanged(className, sensorKeys);
            }
        };
        IncrementalStateVerifier verifier2 = new IncrementalStateVerifier() {
            @Override
            public boolean verify(String className, List<String> sensorKeys) {
                return newTracker.trackNewClass(className, sensorKeys);
            }
        };
        return verifier2.andThen(verifier);
    }

}
