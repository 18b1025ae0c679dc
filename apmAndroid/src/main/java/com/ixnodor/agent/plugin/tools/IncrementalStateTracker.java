/*
 * For one group, records the sensor keys last applied to each class name and compares new key
 * lists against them. Incremental processing can go ahead only when they agree. It is Serializable
 * so that IncrementalStateUtil can write whole trackers, and the stored lists must be serializable
 * as well.
 */
package com.ixnodor.agent.plugin.tools;

import com.ixnodor.agent.app.log.CLog;
import java.util.function.Consumer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IncrementalStateTracker implements Serializable {

    private Map<String,List<String>> incrementalState;

    /**
     * Returns whether an entry existed, and logs only when one is removed.
     */
    public boolean removeClass(String className) {
        List<String> oldValues = incrementalState.remove(className);
        if (oldValues == null) {
            return false;
        } else {
            CLog.i("Remove incremental state for class %s", true, new String[]{className});
            return true;
        }
    }

    /**
     * Always returns true and replaces any earlier keys for the class, so it can act as a verifier
     * that accepts every class while recording it.
     */
    public boolean trackNewClass(String className, List<String> sensorKeys) {
         incrementalState.put(className, sensorKeys);
        return true;
    }

    public boolean verify(String className, List<String> sensorKeys) {
        return verify(className, sensorKeys, false);
    }

    public boolean verifyJarChanged(String className, List<String> sensorKeys) {
        return verify(className, sensorKeys, true);
    }

    /**
     * A class with no earlier entry yields acceptNewClasses. Otherwise the result is List.equals,
     * so the same keys in another order count as a change. Example: stored [A, B] and new [B, A]
     * give false and log the class name.
     */
    public boolean verify(String className, List<String> sensorKeys, boolean acceptNewClasses) {
        List<String> prevTransformers = incrementalState.get(className);
        boolean unmodified = prevTransformers == null ? acceptNewClasses : sensorKeys.equals(prevTransformers);
        if (!unmodified) {
            CLog.i("cancel incremental transformation because of class %s", true, new String[]{className});
            StringBuilder sb = new StringBuilder();
            sb.append("prev state: ");
            if (prevTransformers != null) {
                Objects.requireNonNull(sb);
                for(String transform:prevTransformers){
                    new Consumer<String>(){
                        @Override
                        public void accept(String s){
                            sb.append(s);
                        }
                    }.accept(transform);
                }
            }
            sb.append("\n");
            sb.append("cur state: ");
            Objects.requireNonNull(sb);
            for (String sensorKey:sensorKeys){
                new Consumer<String>(){
                    @Override
                    public void accept(String s){
                        sb.append(s);
                    }
                }.accept(sensorKey);
            }

        }
        return unmodified;
    }

    public Map<String,List<String>> getIncrementalState() {
        return incrementalState;
    }

    public IncrementalStateTracker() {
        incrementalState = new HashMap<>();
    }
}
