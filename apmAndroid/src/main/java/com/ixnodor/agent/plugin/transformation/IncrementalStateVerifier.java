/*
 * Check that takes a class name and its sensor keys. andThen chains two checks so both must pass,
 * and it calls the second only when the first returns true.
 */
package com.ixnodor.agent.plugin.transformation;

import java.util.List;
import java.util.Objects;

public abstract class IncrementalStateVerifier {

    public abstract boolean verify(String className, List<String> sensorKeys);

    public IncrementalStateVerifier andThen(IncrementalStateVerifier after) {
        Objects.requireNonNull(after);
        return new IncrementalStateVerifier() {
            @Override
            public boolean verify(String className, List<String> sensorKeys) {
                return (IncrementalStateVerifier.this.verify(className, sensorKeys))
                        && after.verify(className, sensorKeys);
            }
        };
    }

}
