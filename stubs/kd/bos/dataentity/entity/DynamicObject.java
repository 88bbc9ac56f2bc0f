// Stand-in for the platform's entity object: an entity name and its values.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getEntityName() { return entityName; }

    public Map<String, Object> getValues() { return values; }
}
