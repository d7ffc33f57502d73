package com.cyvodex.jdbc;

import com.cyvodex.jdbc.SchemaRegistry.ClassDef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for an IRIS server: one in-memory namespace, with its globals, its schema registry,
 * the dictionary, security and %FOI.Server calls the persister makes, and the storage that
 * receives the persister's objects and messages. Not the vendor's server.
 */
public class InMemoryServer {
    private static final Map<String, InMemoryServer> SERVERS = new ConcurrentHashMap<>();
    private static final String[] DIRECT_LOAD_CODES = {"SSND", "SSRD", "SMND", "SMRD"};
    /** Subscripts collate numbers first, in numeric order, then strings; a shorter key first. */
    private static final Comparator<List<Object>> ORDER = (a, b) -> {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            int order = x instanceof Long && y instanceof Long ? Long.compare((Long) x, (Long) y)
                    : x instanceof Number && y instanceof Number ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                    : x instanceof Number ? -1 : y instanceof Number ? 1 : x.toString().compareTo(y.toString());
            if (order != 0) {
                return order;
            }
        }
        return Integer.compare(a.size(), b.size());
    };

    private final SchemaRegistry registry = new SchemaRegistry();
    private final Map<String, TreeMap<List<Object>, Object>> globals = new HashMap<>();
    private volatile boolean serverClass = true;

    /** The server of a namespace, made on first use. */
    public static InMemoryServer of(String namespace) {
        return SERVERS.computeIfAbsent(namespace.toUpperCase(), name -> new InMemoryServer());
    }

    /** Setting: whether the %FOI.Server class is there; without it the same calls go to %apiXEP. */
    public void setServerClass(boolean present) {
        serverClass = present;
    }

    /** A global's nodes as text, one "^name(subscripts)=value" line each, in collation order. */
    public synchronized String listGlobal(String global) {
        StringBuilder text = new StringBuilder();
        global(global).forEach((key, value) -> text.append(global)
                .append(key.isEmpty() ? "" : key.stream().map(InMemoryServer::format).collect(Collectors.joining(",", "(", ")")))
                .append('=').append(value instanceof byte[] ? ListReader.toText((byte[]) value) : format(value)).append('\n'));
        return text.toString();
    }

    synchronized Object classMethod(IRISConnection connection, String className, String method, Object[] args) {
        if (!connection.resources.contains("%Native_ClassExecution")) {
            throw new IllegalStateException("<PROTECT> %Native_ClassExecution is required to call " + className);
        }
        switch (className + ":" + method) {
            case "%Dictionary.CompiledClass:%ExistsId":
            case "%Dictionary.ClassDefinition:%ExistsId":
                // Both existence checks answer from the same registry here, so a class is defined
                // and compiled at once; on a server, a class definition can exist before it is
                // compiled.
                return "%FOI.Server".equals(args[0]) ? serverClass : registry.classes.containsKey(SchemaRegistry.key(args[0].toString()));
            case "%SYSTEM.Security:ResourceExists":
                // Here ResourceExists knows only the three default resource names, whatever the
                // user holds; a server reports whether the resource is defined on it.
                return IRISDataSource.DEFAULT_RESOURCES.contains(args[0]);
            case "%SYSTEM.Security:Check":
                return connection.resources.contains(args[0]);
            case "%FOI.Schema:deleteSchemaExtent":
                ClassDef extent = registry.classes.get(SchemaRegistry.key(args[0].toString()));
                if (extent != null) {
                    globals.remove(extent.global);
                    globals.remove(extent.indexGlobal);
                }
                return null;
            default:
                if (className.equals("%FOI.Schema")) {
                    return registry.call(method, args);
                }
                if (className.equals("%FOI.Server") && serverClass) {
                    return api(method, args);
                }
                if (method.equals("%DeleteId")) {
                    deleteId(target(className), args[0]);
                    return null;
                }
                throw new IllegalStateException("<CLASS DOES NOT EXIST> " + className + ":" + method);
        }
    }

    synchronized Object routine(String tag, String routine, Object[] args) {
        if (!routine.equals("%apiXEP")) {
            throw new IllegalStateException("<NOROUTINE> " + tag + "^" + routine);
        }
        return api(tag, args);
    }

    synchronized Object get(String global, Object[] subscripts) {
        List<Object> key = new ArrayList<>();
        for (Object subscript : subscripts) {
            key.add(subscript(subscript));
        }
        return global(global).get(key);
    }

    /**
     * A message: its function, then for 448-451 the global and indexOpt (and nodeCount for 450),
     * for 26 and 8 the writeArray tag, the routine, the argument count and the arguments after
     * the records; then the records.
     */
    synchronized void receive(byte[] message) {
        List<Object> elements = ListReader.read(message);
        long function = (Long) elements.get(0);
        int first;
        String code;
        ClassDef classDef;
        if (function >= 448) {
            first = function == 450 ? 4 : 3;
            code = DIRECT_LOAD_CODES[(int) function - 448];
            classDef = target((String) elements.get(1));
        } else {
            first = 3 + (Integer) elements.get(3);
            code = ((String) elements.get(1)).substring("writeArray".length());
            classDef = target((String) elements.get(4));
        }
        for (Object record : elements.subList(first, elements.size())) {
            store(classDef, code, (byte[]) record);
        }
    }

    private Object api(String tag, Object[] args) {
        if (tag.equals("GetTableClass")) {
            return registry.tableClass(args[0].toString());
        }
        if (tag.equals("WaitForIndexing")) {
            buildIndices(target(args[0].toString()));
            return null;
        }
        if (tag.startsWith("writeObject")) {
            // writeObject<code>(list, global or class, [keyDegree], [nodeCount], indexOpt)
            store(target(args[1].toString()), tag.substring("writeObject".length()), (byte[]) args[0]);
            return null;
        }
        throw new IllegalStateException("<FUNCTION DOES NOT EXIST> " + tag);
    }

    /**
     * Stores one object. Codes starting with U carry the key fields first; codes SS carry the
     * shared node's fields flat, the others a subscript and a node list per node. Codes ending in
     * I write the index entries now; the others, deferred with indexOpt 1, are left to
     * WaitForIndexing.
     */
    private void store(ClassDef classDef, String code, byte[] list) {
        List<Object> record = ListReader.read(list);
        TreeMap<List<Object>, Object> data = global(classDef.global);
        List<Object> id = new ArrayList<>();
        int next = 0;
        if (code.charAt(0) == 'U') {
            for (; next < classDef.idFields.size(); next++) {
                if (record.get(next) == null) {
                    throw new IllegalStateException("Object of " + classDef.name + " has no ID");
                }
                id.add(subscript(record.get(next)));
            }
            delete(classDef, id);
        } else {
            Object last = data.get(List.of());
            id.add(last == null ? 1L : (Long) last + 1);
            data.put(List.of(), id.get(0));
        }
        if (code.startsWith("SS")) {
            data.put(List.copyOf(id), list);
            next = record.size();
        }
        for (; next < record.size(); next += 2) {
            data.put(node(id, (String) record.get(next)), record.get(next + 1));
        }
        if (code.endsWith("I")) {
            indexEntries(classDef, id).forEach(entry -> global(classDef.indexGlobal).put(entry, ""));
        }
    }

    private void deleteId(ClassDef classDef, Object idValue) {
        List<Object> id = new ArrayList<>();
        if (classDef.idFields.size() > 1) {
            for (String part : idValue.toString().split("\\|\\|")) {
                id.add(subscript(part));
            }
        } else {
            id.add(subscript(idValue));
        }
        if (id.size() != Math.max(classDef.idFields.size(), 1) || !delete(classDef, id)) {
            throw new IllegalStateException("Object " + idValue + " of " + classDef.name + " does not exist");
        }
    }

    /** Removes an object and its index entries; false if there is none. */
    private boolean delete(ClassDef classDef, List<Object> id) {
        TreeMap<List<Object>, Object> data = global(classDef.global);
        Predicate<List<Object>> ofObject = key -> key.size() >= id.size() && key.subList(0, id.size()).equals(id);
        if (data.keySet().stream().noneMatch(ofObject)) {
            return false;
        }
        indexEntries(classDef, id).forEach(global(classDef.indexGlobal)::remove);
        data.keySet().removeIf(ofObject);
        return true;
    }

    /** Builds every index entry of the class from its stored objects. */
    private void buildIndices(ClassDef classDef) {
        int degree = Math.max(classDef.idFields.size(), 1);
        Set<List<Object>> ids = new TreeSet<>(ORDER);
        global(classDef.global).keySet().stream().filter(key -> key.size() >= degree).forEach(key -> ids.add(key.subList(0, degree)));
        TreeMap<List<Object>, Object> index = global(classDef.indexGlobal);
        index.clear();
        ids.forEach(id -> indexEntries(classDef, id).forEach(entry -> index.put(entry, "")));
    }

    /** The ^<name>I(index, value..., id) entries of one object. */
    private List<List<Object>> indexEntries(ClassDef classDef, List<Object> id) {
        List<List<Object>> entries = new ArrayList<>();
        classDef.indices.forEach((name, properties) -> {
            List<Object> entry = new ArrayList<>(List.of(name));
            for (String property : properties) {
                entry.add(subscript(value(classDef, id, property)));
            }
            entry.add(id.size() == 1 ? id.get(0) : id.stream().map(Object::toString).collect(Collectors.joining("||")));
            entries.add(List.copyOf(entry));
        });
        return entries;
    }

    private Object value(ClassDef classDef, List<Object> id, String property) {
        for (int n = 0; n < classDef.subscripts.size(); n++) {
            int at = classDef.nodeFields.get(n).indexOf(property);
            Object node = global(classDef.global).get(node(id, classDef.subscripts.get(n)));
            if (at >= 0 && node != null) {
                return ListReader.decode((byte[]) node).get(at);
            }
        }
        return null;
    }

    private static List<Object> node(List<Object> id, String subscript) {
        List<Object> key = new ArrayList<>(id);
        if (subscript != null) {
            key.add(subscript);
        }
        return List.copyOf(key);
    }

    private ClassDef target(String name) {
        for (ClassDef classDef : registry.classes.values()) {
            if (classDef.global.equals(name) || classDef.name.equalsIgnoreCase(name)) {
                return classDef;
            }
        }
        throw new IllegalStateException("<CLASS DOES NOT EXIST> " + name);
    }

    private TreeMap<List<Object>, Object> global(String name) {
        return globals.computeIfAbsent(name, n -> new TreeMap<>(ORDER));
    }

    /** Subscripts are numbers or strings: a canonical number's text counts as the number. */
    private static Object subscript(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof String && ((String) value).matches("-?(0|[1-9][0-9]{0,17})")) {
            return Long.valueOf((String) value);
        }
        return value instanceof Long || value instanceof Double ? value : value == null ? "" : value.toString();
    }

    private static String format(Object value) {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
