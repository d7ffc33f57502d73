package com.cyvodex.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's schema registry (%FOI.Schema): keeps schema JSON by full name and
 * compiles each schema into a class whose storage getRecordDefinition describes.
 */
class SchemaRegistry {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<String, ObjectNode> schemas = new HashMap<>();
    final Map<String, ClassDef> classes = new HashMap<>();

    /** A compiled class: where its objects are stored and what its indices hold. */
    static final class ClassDef {
        final String name;
        final String global;
        final String indexGlobal;
        final String table;
        final ObjectNode schema;
        final ObjectNode definition;
        final List<String> idFields = new ArrayList<>();
        /** Per node: its subscript (null for the shared node) and its fields. */
        final List<String> subscripts = new ArrayList<>();
        final List<List<String>> nodeFields = new ArrayList<>();
        final Map<String, List<String>> indices = new LinkedHashMap<>();

        ClassDef(String name, ObjectNode schema, ObjectNode definition) {
            int dot = name.lastIndexOf('.');
            this.name = name;
            this.global = "^" + name + "D";
            this.indexGlobal = "^" + name + "I";
            this.table = name.substring(0, Math.max(dot, 0)).replace('.', '_') + name.substring(Math.max(dot, 0));
            this.schema = schema;
            this.definition = definition;
        }
    }

    Object call(String method, Object[] args) {
        String name = String.valueOf(args[0]);
        ClassDef classDef = classes.get(key(name));
        switch (method) {
            case "fromJSON":
                return fromJson(name);
            case "compileSchemas":
                for (String saved : name.split(",")) {
                    compile(saved);
                }
                return null;
            case "getSchema":
                return schemas.containsKey(key(name)) ? schemas.get(key(name)).toString() : error("Schema " + name + " not found");
            case "getSchemaForClass":
                return classDef == null ? "" : classDef.schema.toString();
            case "getRecordDefinition":
                return classDef == null ? error("Class " + name + " not found") : classDef.definition.toString();
            case "kFNExists":
                return schemas.containsKey(key(name));
            case "isRuntimeUpToDate":
                return classDef != null && classDef.schema.equals(schemas.get(key(name)));
            case "deleteSchema":
                schemas.remove(key(name));
                return null;
            default:
                throw new IllegalStateException("<METHOD DOES NOT EXIST> " + method + ",%FOI.Schema");
        }
    }

    String tableClass(String table) {
        for (ClassDef classDef : classes.values()) {
            if (classDef.table.equalsIgnoreCase(table)) {
                return classDef.name;
            }
        }
        return "";
    }

    /** Saves the schema and each record of its namedTypes, or none of them; returns the saved names. */
    private String fromJson(String source) {
        try {
            Map<String, ObjectNode> saved = new LinkedHashMap<>();
            save((ObjectNode) JSON.readTree(source), null, saved);
            saved.forEach((full, schema) -> schemas.put(key(full), schema));
            return String.join(",", saved.keySet());
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid schema JSON: " + e.getOriginalMessage());
        }
    }

    private void save(ObjectNode schema, String outerNamespace, Map<String, ObjectNode> saved) {
        String namespace = schema.path("namespace").asText(outerNamespace);
        if (!schema.has("namespace") && namespace != null) {
            schema.put("namespace", namespace);
        }
        JsonNode namedTypes = schema.remove("namedTypes");
        if (namedTypes != null) {
            for (JsonNode namedType : namedTypes) {
                save((ObjectNode) namedType, namespace, saved);
            }
        }
        String full = fullName(schema.path("name").asText(), namespace);
        saved.put(full, (ObjectNode) resolveNamed(schema));
    }

    /** The builder's embedded and reference types become the name of the record they name. */
    private static JsonNode resolveNamed(JsonNode node) {
        String logicalType = node.path("logicalType").asText();
        if (logicalType.equals("cyvodex-embedded") || logicalType.equals("cyvodex-reference")) {
            if (!node.hasNonNull("value")) {
                throw new IllegalArgumentException("Logical type " + logicalType + " names no record");
            }
            return node.get("value");
        }
        if (node.isObject()) {
            node.properties().forEach(field -> field.setValue(resolveNamed(field.getValue())));
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                ((ArrayNode) node).set(i, resolveNamed(node.get(i)));
            }
        }
        return node;
    }

    private void compile(String name) {
        ObjectNode schema = schemas.get(key(name));
        if (schema == null) {
            throw new IllegalStateException("Schema " + name + " not found");
        }
        String namespace = schema.path("namespace").asText(null);
        String category = schema.path("category").asText("persistent");
        ObjectNode definition = JSON.createObjectNode().put("category", category);
        ClassDef classDef = new ClassDef(fullName(schema.path("name").asText(), namespace), schema.deepCopy(), definition);
        definition.put("class", classDef.name);

        // the other fields share the unsubscripted node; each array or map field gets its own
        ArrayNode fields = JSON.createArrayNode();
        Map<String, ArrayNode> nodes = new LinkedHashMap<>();
        nodes.put(null, JSON.createArrayNode());
        for (JsonNode field : schema.path("fields")) {
            String fieldName = field.path("name").asText();
            ObjectNode stored = fields.addObject().put("name", fieldName);
            stored.set("type", storageType(field.get("type"), namespace));
            String kind = field.path("type").path("type").asText();
            boolean collection = kind.equals("array") || kind.equals("map");
            nodes.computeIfAbsent(collection ? fieldName : null, subscript -> JSON.createArrayNode()).add(stored);
        }
        if (category.equals("embedded")) {
            definition.set("type", record(fields));
        } else {
            ArrayNode storage = JSON.createArrayNode().add(idField(schema, classDef, fields));
            nodes.forEach((subscript, nodeFields) -> {
                if (nodeFields.isEmpty()) {
                    return;
                }
                ObjectNode node = storage.addObject().put("name", subscript == null ? "data" : subscript).put("subscript", subscript);
                node.set("type", record(nodeFields));
                classDef.subscripts.add(subscript);
                List<String> names = new ArrayList<>();
                nodeFields.forEach(field -> names.add(field.path("name").asText()));
                classDef.nodeFields.add(names);
            });
            definition.put("global", classDef.global).put("indexCount", classDef.indices.size())
                    .put("sqltablename", classDef.table).set("type", record(storage));
        }
        classes.put(key(classDef.name), classDef);
    }

    /** The ID is generated unless an index of the annotations holds one with idkey true. */
    private static JsonNode idField(JsonNode schema, ClassDef classDef, ArrayNode fields) {
        String idName = null;
        for (JsonNode index : schema.path("indices")) {
            List<String> properties = new ArrayList<>();
            index.path("properties").forEach(property -> properties.add(property.asText()));
            if (index.path("idkey").asBoolean()) {
                idName = index.path("name").asText();
                classDef.idFields.addAll(properties);
            } else {
                classDef.indices.put(index.path("name").asText(), properties);
            }
        }
        ObjectNode id = JSON.createObjectNode();
        if (classDef.idFields.isEmpty()) {
            return id.put("name", "%%ID").put("idkey", "true").put("generated", "true").put("type", "long");
        }
        ArrayNode keyFields = JSON.createArrayNode();
        for (JsonNode field : fields) {
            if (classDef.idFields.contains(field.path("name").asText())) {
                keyFields.add(field);
            }
        }
        if (keyFields.size() == 1) {
            return ((ObjectNode) keyFields.get(0).deepCopy()).put("idkey", "true");
        }
        return id.put("name", idName).put("idkey", "true").put("type", "record").set("fields", keyFields);
    }

    /** A reference to a persistent record is stored as that record's ID. */
    private JsonNode storageType(JsonNode type, String namespace) {
        if (type != null && type.isTextual()) {
            ObjectNode target = schemas.get(key(type.asText()));
            if (target == null && namespace != null) {
                target = schemas.get(key(namespace + "." + type.asText()));
            }
            if (target != null && target.path("type").asText().equals("record")
                    && !target.path("category").asText().equals("embedded")) {
                return idType(target);
            }
        } else if (type != null && type.isObject()) {
            String member = type.path("type").asText().equals("array") ? "items" : type.path("type").asText().equals("map") ? "values" : null;
            if (member != null) {
                ObjectNode copy = type.deepCopy();
                copy.set(member, storageType(type.get(member), namespace));
                return copy;
            }
        }
        return type;
    }

    private JsonNode idType(ObjectNode schema) {
        for (JsonNode index : schema.path("indices")) {
            JsonNode properties = index.path("properties");
            if (index.path("idkey").asBoolean()) {
                if (properties.size() != 1) {
                    return TextNode.valueOf("string");
                }
                for (JsonNode field : schema.path("fields")) {
                    if (field.path("name").asText().equals(properties.get(0).asText())) {
                        return storageType(field.get("type"), schema.path("namespace").asText(null));
                    }
                }
            }
        }
        return TextNode.valueOf("long");
    }

    private static ObjectNode record(ArrayNode fields) {
        ObjectNode record = JSON.createObjectNode().put("type", "record");
        record.set("fields", fields);
        return record;
    }

    private static String fullName(String name, String namespace) {
        return name.contains(".") || namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
    }

    private static String error(String message) {
        return JSON.createObjectNode().put("error", message).toString();
    }

    static String key(String name) {
        return name.toLowerCase();
    }
}
