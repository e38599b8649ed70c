/*
 * Holds named values for one path of a run in a synchronized, insertion-ordered map, alongside the
 * Flow it belongs to. Reads and writes lock the map per call. getProperties takes the same lock
 * while copying, because iterating a synchronized map needs the caller to hold its lock.
 */
package kd.ai.gai.flow.flow.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Property bag of a run ("memory"). The main path of a run shares one (FlowRuntime.getRootMemory);
 * each async branch starts with an empty one of its own.
 */
public class DataArea {
    private final Flow flow;
    private final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<>());

    DataArea(Flow flow) {
        this.flow = flow;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** A copy, in insertion order. */
    public Map<String, Object> getProperties() {
        synchronized (properties) {
            return new LinkedHashMap<>(properties);
        }
    }

    public Flow getFlow() {
        return flow;
    }
}
