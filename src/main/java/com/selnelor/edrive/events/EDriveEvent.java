/*
 * Carries one notification about a sync operation. It holds the ESync that raised it, text labels
 * for action, direction and stage, the affected path, a byte size, an optional throwable, and the
 * wall-clock time at which it was built. Values are set once in the constructor and only read
 * afterwards, and toString renders them as a JSON object string.
 */
package com.selnelor.edrive.events;

import com.selnelor.esync.ESync;

import java.nio.file.Path;
import java.util.EventObject;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

public class EDriveEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private String action;
    private String direction;
    private String stage;
    private Path location;
    private long eventTimeMillis;
    private long size;
    private Throwable exception;
    
    public EDriveEvent(ESync source, String action, String direction, String stage, Path location, long size, Throwable exception) {
        super(source);
        this.action = action;
        this.direction = direction;
        this.size = size;
        this.stage = stage;
        this.location = location;
        this.exception = exception;
        // The timestamp is taken here, so it records when the event object was built, not when a
        // listener handles it.
        this.eventTimeMillis = System.currentTimeMillis();
    }
    
    /**
     * The cast holds because the constructor accepts only an ESync as source.
     */
    @Override
    public ESync getSource() {
        return (ESync) super.getSource();
    }
    
    public String getAction() {
        return action;
    }
    
    public String getDirection() {
        return direction;
    }
    
    public String getStage() {
        return stage;
    }
    
    public Path getLocation() {
        return location;
    }
    
    public long getEventTimeMillis() {
        return eventTimeMillis;
    }
    
    public long getSize() {
        return size;
    }
    
    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        obj.put("name", getSource().getName());
        obj.put("action", this.action);
        obj.put("direction", this.direction);
        obj.put("stage", this.stage);
        // location.toString() is called directly, so rendering needs a non-null location; the
        // source cannot be null because EventObject rejects a null source.
        obj.put("location", this.location.toString());
        obj.put("size", this.size);
        obj.put("eventTimeMillis", this.eventTimeMillis);
        obj.put("exception", this.exception);
        return obj.toJSONString();
    }
}
