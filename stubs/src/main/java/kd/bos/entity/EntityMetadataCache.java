// Stand-in for the host platform: entity metadata built from the classpath resource /entity-schema.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;

public class EntityMetadataCache {

    private static JSONObject schema;

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private static synchronized JSONObject schema() {
        if (schema == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-schema.json")) {
                if (in == null) {
                    throw new IllegalStateException("entity-schema.json is not on the classpath");
                }
                schema = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return schema;
    }

    /** 实体是否在 schema 中 */
    public static boolean exists(String entityKey) {
        return schema().containsKey(entityKey);
    }

    public static synchronized MainEntityType getDataEntityType(String entityKey) {
        MainEntityType type = TYPES.get(entityKey);
        if (type == null) {
            JSONObject entity = schema().getJSONObject(entityKey);
            if (entity == null) {
                throw new IllegalArgumentException("entity not in entity-schema.json: " + entityKey);
            }
            type = new MainEntityType(entityKey, entity.getString("alias"));
            addFields(type, entity.getJSONObject("fields"));
            TYPES.put(entityKey, type);
        }
        return type;
    }

    /** 实体的操作：每项含 key、type、name（多语言文本 Map） */
    public static List<Map<String, Object>> getDataEntityOperate(String entityKey) {
        List<Map<String, Object>> operations = new ArrayList<>();
        JSONArray list = schema().getJSONObject(entityKey).getJSONArray("operations");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                operations.add(new LinkedHashMap<>(list.getJSONObject(i)));
            }
        }
        return operations;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                EntryType rowType = type instanceof EntryType ? new SubEntryType(name, type) : new EntryType(name, type);
                addFields(rowType, ((JSONObject) field.getValue()).getJSONObject("fields"));
                type.addProperty(new EntryProp(name, rowType));
                continue;
            }
            String[] kind = field.getValue().toString().trim().split("\\s+");
            if ("ref".equals(kind[0])) {
                type.addProperty(new BasedataProp(name, kind[1]));
            } else if ("mulref".equals(kind[0])) {
                DynamicObjectType rowType = new DynamicObjectType(name, null, type);
                rowType.addProperty(new DynamicProperty("id", "long", null));
                rowType.addProperty(new BasedataProp("fbasedataid", kind[1]));
                type.addProperty(new MulBasedataProp(name, rowType));
            } else if ("text".equals(kind[0])) {
                type.addProperty(new VarcharProp(name));
            } else {
                type.addProperty(new DynamicProperty(name, kind[0], null));
            }
        }
    }
}
