/*
 * Pairs an engine id with its EngineHolder. Both are set once in the constructor and have getters
 * but no setters.
 */
package com.huawei.hms.nearby;

public class MessageEngineRecord {
    private String engineId;
    private EngineHolder engine;

    public MessageEngineRecord(String id, EngineHolder engine) {
        this.engineId = id;
        this.engine = engine;
    }

    public EngineHolder getEngine() {
        return engine;
    }

    public String getEngineId() {
        return engineId;
    }
}
