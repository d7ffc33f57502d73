package com.cyvodex.persister;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.persister.schemas.ArraySchema;
import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.EnumSchema;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.MapSchema;
import com.cyvodex.persister.schemas.NamedSchema;
import com.cyvodex.persister.schemas.PrimitiveSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;
import com.cyvodex.persister.schemas.ReferenceSchema;
import com.cyvodex.persister.schemas.Schema;
import com.cyvodex.persister.schemas.Schema.SchemaType;
import com.cyvodex.persister.schemas.SchemaName;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemaManager {
    final static String SERVER_SCHEMA_MANAGER = "%FOI.Schema";
    final static String FOI_SERVER_CLASS = "%FOI.Server";
    static final Integer SERVER_SCHEMA_PROTOCOL_VERSION = 61;

    public static final Map<String, SchemaType> PRIMITIVES = new HashMap<String, SchemaType>();

    static {
        PRIMITIVES.put("string", SchemaType.STRING);
        PRIMITIVES.put("bytes", SchemaType.BYTES);
        PRIMITIVES.put("short", SchemaType.SHORT);
        PRIMITIVES.put("int", SchemaType.INT);
        PRIMITIVES.put("long", SchemaType.LONG);
        PRIMITIVES.put("float", SchemaType.FLOAT);
        PRIMITIVES.put("double", SchemaType.DOUBLE);
        PRIMITIVES.put("boolean", SchemaType.BOOLEAN);
        PRIMITIVES.put("null", SchemaType.NULL);
    }

    final IRIS iris;
    final IRISConnection connection;
    final boolean useServerClass;

    private String defaultNamespace;

    private Map<String, NamedSchema> schemaCache;

    /**
     * Instantiate a SchemaManager
     *
     * @param connection: an IRIS JDBC connection object, use the DriverManager.getConnection() function to create such
     *                    an object
     * @throws SQLException: will be thrown if the connection protocol is not compatible with the server.
     */
    public SchemaManager(IRISConnection connection) throws SQLException {
        // Protocol 61 is the minimum the server-side schema calls need. Older connections are
        // rejected with SQLSTATE 08S01 before any server call is made.
        if (connection.getProtocolVersion() < SERVER_SCHEMA_PROTOCOL_VERSION) {
            throw new SQLException("CyvoDex IRIS Connection is not compatible with xDBC server (SchemaManager)",
                    "08S01", 461);
        }
        this.connection = connection;
        this.defaultNamespace = null;
        this.schemaCache = new HashMap<String, NamedSchema>();
        try {
            this.iris = IRIS.createIRIS(connection);
            // The presence of this class decides whether table lookups go through the class method
            // or through the routine.
            if (this.iris.classMethodBoolean("%Dictionary.CompiledClass", "%ExistsId", FOI_SERVER_CLASS)) {
                this.useServerClass = true;
            } else {
                this.useServerClass = false;
            }
        } catch (Exception e) {
            // The server reports a missing Native API permission through these message fragments.
            // They are mapped to PersisterException, and everything else, including an exception
            // with no message, is rethrown unchecked.
            if (e.getMessage() != null && (e.getMessage().indexOf("<Invalid server function>") >= 0 ||
                    e.getMessage().indexOf("%Native_ClassExecution") >= 0)) {
                throw new PersisterException(PersisterMessage.SECURITY_PERSISTER_NOT_AUTHORIZED);
            } else {
                throw new RuntimeException(e);
            }
        }
    }


    public static RecordSchema synchronizeSchemaWithIris(RecordSchema schema, IRISConnection connection) throws SQLException {
        SchemaManager schemaManager = new SchemaManager(connection);
        // The schema's own namespace becomes the default, so unqualified references inside it
        // resolve to the same namespace.
        schemaManager.defaultNamespace = schema.getName().getNamespace();
        return schemaManager.synchronizeSchema(schema);
    }

    public static RecordSchema synchronizeSchemaWithIris(RecordSchema schema, IRISConnection connection, String annotations) throws SQLException {
        SchemaManager schemaManager = new SchemaManager(connection);
        schemaManager.defaultNamespace = schema.getName().getNamespace();
        return schemaManager.synchronizeSchema(schema, annotations);
    }

    /**
     * Delete a class extent from IRIS.
     *
     * @param schema_name: schema full name (including namespace) i.e.: boot.student
     */
    public void deleteIrisExtent(String schema_name) {
        if (this.iris != null) {
            this.iris.classMethodVoid(SERVER_SCHEMA_MANAGER, "deleteSchemaExtent", schema_name);
        } else {
            throw new PersisterException("SchemaLoader is not connected to an IRIS Server");
        }
    }

    /**
     * Delete a schema from the IRIS Schema Registry.
     *
     * @param schemaName: schema full name (including namespace) for example: boot.student
     */
    public void deleteIrisSchema(String schemaName) {
        if (this.iris != null) {
            this.iris.classMethodVoid(SERVER_SCHEMA_MANAGER, "deleteSchema", schemaName);
            this.removeCachedSchema(new SchemaName(schemaName));
        } else {
            throw new PersisterException("SchemaLoader is not connected to an IRIS Server");
        }
    }

    public Schema getSchema(String name) throws JsonProcessingException {
        // Primitive names match case-insensitively. Any other name is looked up as a named schema.
        if (SchemaManager.PRIMITIVES.containsKey(name.toLowerCase()))
            return PrimitiveSchema.getPrimitiveSchema(PRIMITIVES.get(name.toLowerCase()));
        else
            return getNamedSchema(name);
    }

    /**
     * Returns a record schema (part of IISys schema objects) based on a namespace and class name
     *
     * @param className - Name of a class, i.e. Sales.Order @ USER - schema should exist in IRIS Persistent easy db
     * @return RecordSchema
     * @throws JsonProcessingException
     */
    public RecordSchema getSchemaForClass(String className) throws JsonProcessingException {

        Schema schema = null;
        try {
            // Cache keys are lowercased full names, so the class name is lowercased here. An
            // unqualified name matches only if its exact lowercase form was cached.
            schema = this.getCachedSchema(className.toLowerCase());
        } catch (Exception ex) {
            // errors reported as ERROR #5770 are ignored; the class source is requested below instead
            if (!ex.getMessage().contains("ERROR #5770"))
                throw ex;
        }
        if (schema == null) {
            // An empty or null source is reported as a missing class instead of being handed to
            // the parser.
            String source = this.getSchemaSourceForClass(className);
            if (source != null && source.length() > 0)
                schema = parseSchema(source);
            else
                throw new PersisterException(String.format(PersisterMessage.CLASS_NOT_FOUND_NAME, className));
        }

        if (schema instanceof RecordSchema) {
            RecordSchema recordSchema = (RecordSchema) schema;
            this.cacheNamedSchema(recordSchema);
            return recordSchema;
        }
        // A class that maps to a non-record schema, such as an enum, gives null rather than an
        // exception.
        return null;
    }

    public String getIrisTableClass(String tableName) {
        if (this.iris != null) {
            if (this.useServerClass) {
                return this.iris.classMethodString(FOI_SERVER_CLASS, "GetTableClass", tableName);
            } else {
                // Without the server class, the same lookup goes through the GetTableClass entry
                // of the %apiXEP routine.
                return this.iris.functionString("GetTableClass", "%apiXEP", tableName);
            }
        } else {
            throw new PersisterException("SchemaLoader is not connected to an IRIS Server");
        }
    }

    /**
     * @return TRUE if Service is authorized for Direct Load functions, FALSE if not
     */
    public boolean isDirectLoadAuthorized() {
        try {
            // When %Service_DirectLoad exists, its use permission alone decides. If it is absent,
            // or the check fails, %Service_Native use permission is checked instead.
            if (iris.classMethodBoolean("%SYSTEM.Security", "ResourceExists", "%Service_DirectLoad")) {
                return iris.classMethodBoolean("%SYSTEM.Security", "Check", "%Service_DirectLoad", "U");
            }
        } catch (Exception e) {
        }
        return iris.classMethodBoolean("%SYSTEM.Security", "Check", "%Service_Native", "U");
    }

    /**
     * check IRIS class existence in IRIS Persistent easy db
     *
     * @param name: IRIS class name qualified with namespace - i.e. USER.Person
     * @return TRUE or FALSE depending if class exists or not.
     */
    public boolean isIrisClassDefined(String name) {
        if (this.iris != null) {
            return this.iris.classMethodBoolean("%Dictionary.ClassDefinition", "%ExistsId", name);
        } else {
            throw new PersisterException("SchemaLoader is not connected to an IRIS Server");
        }
    }

    /**
     * check IRIS schema existence in IRIS Persistent easy db
     *
     * @param name: IRIS schema name qualified with namespace - boot.student
     * @return TRUE or FALSE depending if class exists or not.
     */
    public boolean isIrisSchemaDefined(String name) {
        if (this.iris != null) {
            return this.iris.classMethodBoolean(SERVER_SCHEMA_MANAGER, "kFNExists", name);
        } else {
            throw new PersisterException("SchemaLoader is not connected to an IRIS Server");
        }
    }

    /**
     * check schema is up to date
     *
     * @param class_name: name qualified with namespace, i.e.: boot.student
     * @return TRUE or FALSE depending if corresponding schema object is up to date
     */
    public boolean isSchemaUpToDate(String class_name) {
        if (this.iris != null) {
            return this.iris.classMethodBoolean(SERVER_SCHEMA_MANAGER, "isRuntimeUpToDate", class_name);
        } else {
            throw new PersisterException("SchemaLoader is not connected to an IRIS Server");
        }
    }

    /**
     * parse json schema retrieved from IRIS Schema Registry into schema object (Schema)s.
     *
     * @param source - JSON schema in string representation (generally this has been extracted from the IRIS
     *               Schema Registry
     * @return a schema object (generally a RecorSchema, can be an EnumSchema when parsing enums)
     * @throws JsonProcessingException if schema source cannot be parsed
     */
    public Schema parseSchema(String source) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode sourceTree = objectMapper.readTree(source);
        return parseSchema(sourceTree);
    }

    /**
     * Parse a jsonSchema object into equivalent object Schema
     *
     * @param source - JsonNode schema object
     * @return A Schema object representing the equivalent source schema (generally this is a RecordSchema object,
     * but this can be an EnumSchema object if the source is an enumeration)
     * @throws JsonProcessingException
     */
    public Schema parseSchema(JsonNode source) throws JsonProcessingException {
        Parser parser = new Parser();
        return parser.parse(source);
    }

    /**
     * @param schemaSource string
     * @return a RecordSchema that points to the schema Registry
     * @throws PersisterException
     */
    public RecordSchema synchronizeSchema(String schemaSource) throws PersisterException, JsonProcessingException {
        return synchronizeSchema(schemaSource, null);
    }

    /**
     * @param schemaSource string
     * @param annotations jstring
     * @return a RecordSchema that points to the schema Registry
     */
    public RecordSchema synchronizeSchema(String schemaSource, String annotations) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode schema = mapper.readTree(schemaSource);
            // Only a named top-level schema can be registered, because the registry keys schemas
            // by their full name.
            if (!schema.has("name"))
                throw new PersisterException(PersisterMessage.SCHEMA_NAMED_SCHEMA_REQ);
            String name = schema.get("name").asText();
            String namespace = null;
            if (schema.has("namespace"))
                namespace = schema.get("namespace").asText();
            String schemaName = this.createSchemaName(name, namespace).getFull();
            // An existing registry schema or IRIS class with the same name is returned unchanged;
            // the given source is not uploaded and not compared with it.
            RecordSchema recordSchema = this.getIrisSchemaIfExists(schemaName);
            if (recordSchema != null)
                return recordSchema;
            // Annotations only add their "indices" member to the uploaded source; other annotation
            // members are dropped.
            if (annotations == null)
                this.putIrisSchema(schemaSource);
            else
                this.putIrisSchema(schema, annotations);
            // The schema is read back from the registry after the upload, so the returned object
            // reflects the server copy rather than the given source.
            return this.getRecordSchema(schemaName);
        } catch (JsonProcessingException e) {
            throw new PersisterException(e);
        }
    }


    /**
     * Synchronize the IRIS Schema Registry by uploading the schema source.
     *
     * @param schema : A RecordSchema object to upload to the IRIS Schema Registry if absent
     * @return A RecordSchema object pointing to the Schema Registry.
     * @throws PersisterException
     */
    public RecordSchema synchronizeSchema(RecordSchema schema) throws PersisterException {
        return this.synchronizeSchema(schema, null);
    }

    /**
     * Synchronize the IRIS Schema Registry by uploading the schema source.
     *
     * @param schema      A RecordSchema to upload if necessary
     * @param annotations A JSON string that holds annotation information for the schema object
     * @return A RecordSchema object pointing to the Schema Registry.
     * @throws PersisterException
     */
    public RecordSchema synchronizeSchema(RecordSchema schema, String annotations) throws PersisterException {
        try {
            String schemaName = schema.getName().getFull();
            RecordSchema recordSchema = this.getIrisSchemaIfExists(schemaName);
            if (recordSchema != null)
                return recordSchema;
            // The same upload rules apply as for the string form: an existing schema or class
            // wins, and the result is reloaded from the registry.
            if (annotations == null)
                this.putIrisSchema(schema.toJson());
            else
                this.putIrisSchema(schema.toJson(), annotations);
            return this.getRecordSchema(schema.getName().getFull());
        } catch (JsonProcessingException e) {
            throw new PersisterException(e);
        }
    }

    /**
     * Get any schema based on its name. It should be fully qualified - namespace plus schema name
     *
     * @param name schema name
     * @return A Schema object loaded from the IRIS Registry or cache (if not in cache yet).
     * @throws JsonProcessingException if the JSON document cannot be parsed properly
     */
    NamedSchema getNamedSchema(String name) throws JsonProcessingException {
        // An unqualified name takes the manager default namespace, which is set by the first
        // qualified name or cached schema seen.
        SchemaName schemaName = this.createSchemaName(name, this.defaultNamespace);
        return this.getNamedSchema(schemaName);
    }

    /**
     * Retrieve named schema based on its SchemaName
     *
     * @param schemaName object
     * @return RecordSchema
     * @throws JsonProcessingException
     */
    NamedSchema getNamedSchema(SchemaName schemaName) throws JsonProcessingException {
        NamedSchema schema = this.getCachedSchema(schemaName);
        if (schema == null) {
            String source = this.getSchemaSource(schemaName.getFull());
            if (source != null) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode sourceTree = mapper.readTree(source);
                // A source that contains "error" is treated as not found and yields null. A source
                // that is not JSON throws.
                if (!sourceTree.has("error")) {
                    // The cast throws if the parsed result is not named, for example a primitive
                    // source.
                    schema = (NamedSchema) this.parseSchema(sourceTree);
                    // Only records are cached. Enums and other named schemas are parsed again on
                    // every lookup.
                    if (schema instanceof RecordSchema)
                        this.cacheNamedSchema((RecordSchema) schema);
                }
            }
        }
        return schema;
    }

    /**
     * Get a RecordSchema object from the IRIS Schema Registry.
     *
     * @param schemaName: schema full name (including namespace) i.e.: boot.student
     * @return RecordSchema
     * @throws JsonProcessingException
     */
    RecordSchema getRecordSchema(String schemaName) throws JsonProcessingException {
        // Throws ClassCastException if the registry holds a non-record schema under this name, and
        // returns null when the schema is not found.
        return (RecordSchema) this.getNamedSchema(schemaName);
    }

    /**
     * Retrieve schema based on its SchemaName
     *
     * @param schemaName object
     * @return RecordSchema
     * @throws JsonProcessingException
     */
    RecordSchema getRecordSchema(SchemaName schemaName) throws JsonProcessingException {
        return (RecordSchema) this.getNamedSchema(schemaName);
    }

    private void cacheNamedSchema(NamedSchema schema) {
        // The first cached schema fixes the default namespace when none was set.
        if (this.defaultNamespace == null)
            this.defaultNamespace = schema.getName().getNamespace();
        this.schemaCache.put(schema.getName().getFull().toLowerCase(), schema);
    }

    /**
     * A null name yields null. The first explicit namespace seen becomes the manager default, and
     * later unqualified names take that default.
     */
    private SchemaName createSchemaName(String name, String namespace) {
        if (name != null) {
            SchemaName schemaName = new SchemaName(name, namespace);
            if (schemaName.getNamespace() == null) {
                if (this.defaultNamespace != null)
                    schemaName = new SchemaName(name, this.defaultNamespace);
            } else {
                if (this.defaultNamespace == null)
                    this.defaultNamespace = schemaName.getNamespace();
            }
            return schemaName;
        } else
            return null;
    }

    NamedSchema getCachedSchema(String schemaName) {
        if (this.schemaCache.containsKey(schemaName))
            return this.schemaCache.get(schemaName);
        else
            return null;
    }

    NamedSchema getCachedSchema(SchemaName schemaName) {
        return this.getCachedSchema(schemaName.getFull().toLowerCase());
    }

    /**
     * The registry is checked before IRIS classes. A JSON parse failure is reported as null, the
     * same as a missing schema.
     */
    RecordSchema getIrisSchemaIfExists(String schemaName) {
        try {
            if (this.isIrisSchemaDefined(schemaName))
                return this.getRecordSchema(schemaName);
            else if (this.isIrisClassDefined(schemaName))
                return this.getSchemaForClass(schemaName);
            else
                return null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * get record metadata from IRIS Schema Registry.
     *
     * @param name: IRIS class name qualified with namespace - i.e. USER.Person
     * @return JSON metadata for the IRIS class in a string or object.
     */
    String getRecordMetadata(String name) {
        if (this.iris != null) {
            return this.iris.classMethodString(SERVER_SCHEMA_MANAGER, "getRecordDefinition", name);
        } else {
            throw new PersisterException("SchemaManager is not connected to an IRIS Server");
        }
    }

    /**
     * get IRIS schema source from schema Registry.
     *
     * @param schemaName: IRIS schema name qualified with namespace - example: boot.student
     * @return schema metadata in a JSON Schema object (string).
     */
    String getSchemaSource(String schemaName) {
        return this.iris.classMethodString(SERVER_SCHEMA_MANAGER, "getSchema", schemaName);
    }

    /**
     * Request CyvoDex IRIS Server to retrieve an equivalent Avro schema definition for an IRIS class
     *
     * @param name fully qualified IRIS class name (e.g. USER.Person)
     * @return Avro schema as a string
     */
    String getSchemaSourceForClass(String name) {
        return this.iris.classMethodString(SERVER_SCHEMA_MANAGER, "getSchemaForClass", name);
    }

    /**
     * Loads the schema registry with a schema object and compiles the saved schemas.
     *
     * @param schemaSource - schema object similar to the IRIS Schema Registry one formatted as a String:
     *                     use the schema.toJson() method to generate the deployable version of any deployable schema
     */
    private void putIrisSchema(String schemaSource) {
        // fromJSON returns the names it saved, and compileSchemas is given exactly that value, so
        // the compile step must follow the save.
        String savedSchemaNames = this.iris.classMethodString(SERVER_SCHEMA_MANAGER, "fromJSON", schemaSource);
        this.iris.classMethodVoid(SERVER_SCHEMA_MANAGER, "compileSchemas", savedSchemaNames);
    }

    private void putIrisSchema(String schemaSource, String annotations) throws JsonProcessingException {
        if (annotations == null)
            putIrisSchema(schemaSource);
        else {
            ObjectMapper mapper = new ObjectMapper();
            boolean hasIndexes = false;
            JsonNode annotationsObj = mapper.readTree(annotations);
            if (annotationsObj.has("indices"))
                hasIndexes = true;
            if (!hasIndexes)
                putIrisSchema(schemaSource);
            else {
                JsonNode schema = mapper.readTree(schemaSource);
                ((ObjectNode) schema).set("indices", annotationsObj.get("indices"));
                putIrisSchema(schema.toString());
            }
        }
    }

    /**
     * The annotations must be a JSON object string. A null value makes readTree throw before the
     * upload.
     */
    private void putIrisSchema(JsonNode schema, String annotations) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode annotationsObj = mapper.readTree(annotations);
        if (annotationsObj.has("indices")) {
            ((ObjectNode) schema).set("indices", annotationsObj.get("indices"));
        }
        putIrisSchema(schema.toString());
    }

    /**
     * The key form matches the cache keys, which are lowercased full names.
     */
    private void removeCachedSchema(SchemaName schemaName) {
        String schemaKey = schemaName.getFull().toLowerCase();
        if (this.schemaCache.containsKey(schemaKey))
            this.schemaCache.remove(schemaKey);
    }

    class Parser {
        public static final String CATEGORY_PERSISTENT = "persistent";
        public static final String CATEGORY_EMBEDDED = "embedded";

        private String defaultNamespace;

        private Map<String, Schema> parsedSchemas;

        public Parser() {
            this.defaultNamespace = null;
            this.parsedSchemas = new HashMap<String, Schema>();
            // Failures while preloading the date and timestamp logical schemas are swallowed, so a
            // Parser is always constructed even when these entries end up missing.
            try {
                this.initializeCache();
            } catch (Exception e) {}
        }

        private void initializeCache() throws JsonProcessingException {
            // The keys are lowercase because every lookup in parsedSchemas lowercases the full
            // name first.
            this.parsedSchemas.put("java.sql.date", this.parse(SchemaBuilder.date()));
            this.parsedSchemas.put("java.sql.timestamp", this.parse(SchemaBuilder.timeStampMillis()));
        }

        /**
         * The first namespace seen becomes the default for this parser, and later unqualified
         * names take it. This differs from the manager default, which is tracked separately.
         */
        private SchemaName createSchemaName(String name, String namespace) {
            if (name != null) {
                SchemaName schemaName = new SchemaName(name, namespace);
                if (schemaName.getNamespace() == null) {
                    if (this.defaultNamespace != null)
                        schemaName = new SchemaName(name, this.defaultNamespace);
                } else {
                    if (this.defaultNamespace == null)
                        this.defaultNamespace = schemaName.getNamespace();
                }
                return schemaName;
            } else
                return null;
        }

        private Schema getCachedSchema(String schemaName) {
            SchemaName name = this.createSchemaName(schemaName, this.defaultNamespace);
            return getCachedSchema(name);
        }

        /**
         * Parser-local schemas take precedence over the manager-wide cache, which only holds
         * records cached by the manager itself.
         */
        private Schema getCachedSchema(SchemaName schemaName) {
            String schemaNameLower = schemaName.getFull().toLowerCase();
            if (this.parsedSchemas.containsKey(schemaNameLower))
                return this.parsedSchemas.get(schemaNameLower);
            else
                return SchemaManager.this.getCachedSchema(schemaName);
        }

        /**
         * Only named schemas are stored, under the lowercased full name. A later schema with the
         * same name overwrites the earlier one.
         */
        private void putParsedSchema(String schemaNameFull, Schema schema) {
            if (schema instanceof NamedSchema) {
                if (this.parsedSchemas.containsKey(schemaNameFull.toLowerCase()))
                    this.parsedSchemas.replace(schemaNameFull.toLowerCase(), schema);
                else
                    this.parsedSchemas.put(schemaNameFull.toLowerCase(), schema);
            }
        }

        private Schema getSchemaFromRegistry(String schemaName) throws JsonProcessingException {
            String source = SchemaManager.this.getSchemaSource(schemaName);
            Schema schema = this.parse(source);
            if (schema != null)
                this.putParsedSchema(schema.getName().getFull(), schema);
            return schema;
        }

        /*
          Grep named type schemas from a daoTree
         */
        void parseNamedTypes(JsonNode dao) throws JsonProcessingException {
            if (dao.isArray()) {
                for (JsonNode type : dao) {
                    this.parse(type);
                }
            }
        }

        /**
         * Parse a generic JSON String and produces a Schema object equivalent.
         *
         * @param json - Stringized JsonNode schema object
         * @return A Schema object representing the equivalent source schema (generally this is a RecordSchema object,
         * but this can be an EnumSchema object if the source is an enumeration
         * @throws JsonProcessingException
         */
        Schema parse(String json) throws JsonProcessingException {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode dao = mapper.readTree(json);
            return this.parse(dao);
        }

        /**
         * Parse a generic JSON String and produces a specific Schema object equivalent (based on given Category).
         *
         * @param json     - Stringized JsonNode schema object
         * @param category - String  category according to record category
         * @return A RecordSchema object representing the equivalent source schema
         * @throws JsonProcessingException
         */
        RecordSchema parse(String json, String category) throws JsonProcessingException {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode dao = mapper.readTree(json);
            return this.parseRecord(dao, category);
        }

        /**
         * Parse a jsonSchema object into equivalent object Schema
         *
         * @param dao - JsonNode schema object
         * @return A Schema object representing the equivalent source schema (generally this is a RecordSchema object,
         * but this can be an EnumSchema object if the source is an enumeration
         * @throws JsonProcessingException
         */
        Schema parse(JsonNode dao) throws JsonProcessingException {
            if (dao == null || dao.isNull())
                throw new PersisterException("Cannot parse null schema");

            // A bare string such as "int" or "boot.student" is a type reference. It resolves to a
            // primitive first, then a cached schema, then the server registry, in that order.
            if (dao.isValueNode()) {
                String value = dao.asText().toLowerCase();
                if (SchemaManager.PRIMITIVES.containsKey(value))
                    return PrimitiveSchema.getPrimitiveSchema(SchemaManager.PRIMITIVES.get(value));
                Schema schema = this.getCachedSchema(value);
                if (schema != null)
                    return schema;
                // The registry fallback reaches the server, so an unknown value node costs a round
                // trip before the "Invalid type value" error is thrown.
                schema = this.getSchemaFromRegistry(value);
                if (schema != null)
                    return schema;
                throw new PersisterException("Invalid type value: " + value);
            }


            // Named types are parsed first so that later type references by name in this node find
            // them in parsedSchemas.
            if (dao.has("namedTypes"))
                this.parseNamedTypes(dao.get("namedTypes"));
            // The category is checked before "type", so a node with a category is always parsed as
            // a record or a known-name lookup, whatever its "type" says.
            if (dao.has("category")) {
                return this.parse(dao, dao.get("category").asText());
            }
            // Logical types are checked before the named-schema cache lookup, so a logical type
            // that carries a name never resolves to a cached record of the same name.
            if (dao.has("logicalType")) {
                //logical types can also have a name, but they must return a well-defined schema type we won't look into
                //the cache in this case.
                return this.parseLogical(dao);
            }
            if (dao.has("name")) {
                // A named node already known in this parser or the manager cache is returned
                // without reading its body, so redefinitions under the same name are ignored.
                Schema schema = this.getCachedSchema(
                        this.createSchemaName(dao.get("name").asText(),
                                dao.has("namespace") ? dao.get("namespace").asText(this.defaultNamespace) : this.defaultNamespace));
                if (schema != null)
                    return schema;
            }

            if (dao.has("type")) {
                JsonNode type = dao.get("type");
                if (type.isValueNode()) {
                    String typeName = type.asText().toLowerCase();
                    if (SchemaManager.PRIMITIVES.containsKey(typeName))
                        return PrimitiveSchema.getPrimitiveSchema(SchemaManager.PRIMITIVES.get(typeName));
                    // Any failure inside the specific parsers is printed and turned into a null
                    // result, so callers of parse(JsonNode) get null rather than an exception for
                    // malformed enums, arrays, maps or records.
                    try {
                        switch (typeName) {
                            case "enum":
                                return this.parseEnum(dao);
                            case "array":
                                return this.parseArray(dao);
                            case "map":
                                return this.parseMap(dao);
                            case "record":
                                return this.parseRecord(dao);
                            default:
                                // An unknown type string is parsed again as a value node, which
                                // looks it up in the primitives, the caches and then the registry,
                                // and throws if it is found nowhere.
                                return this.parse(type);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (type.isObject()) {
                    return this.parse(type);
                }
            }
            return null;
        }

        /**
         * The embedded and persistent categories build a record. Any other category is accepted
         * only when the node itself is a plain name already present in parsedSchemas.
         */
        private RecordSchema parse(JsonNode dao, String category) throws JsonProcessingException {
            switch (category) {
                case CATEGORY_EMBEDDED:
                case CATEGORY_PERSISTENT:
                    return this.parseRecord(dao, category);
                default:
                    if (dao.isValueNode()) {
                        String name = dao.asText().toLowerCase();
                        if (this.parsedSchemas.containsKey(name)) {
                            Schema schema = this.parsedSchemas.get(name);
                            if (schema instanceof RecordSchema)
                                return (RecordSchema) schema;
                            else
                                throw new PersisterException("Schema is not a RecordSchema");
                        } else
                            throw new PersisterException("Schema not found");
                    } else
                        throw new PersisterException("Invalid schema category: " + category);
            }
        }

        /**
         * Parse an array schema object in JsonNode format into an ArraySchema object
         *
         * @param dao: a valid array schema object - basic parsing happening here
         * @return an instance of ArraySchema for the items in the schema object.
         * @throws JsonProcessingException
         */
        private ArraySchema parseArray(JsonNode dao) throws JsonProcessingException {
            Schema itemsSchema;

            if (dao.has("items"))
                itemsSchema = this.parse(dao.get("items"));
            else
                itemsSchema = null;

            // Record items are wrapped according to their category: persistent records become
            // references and others become embedded schemas. The true argument marks them as
            // collection elements, as opposed to the false used for plain fields.
            if (itemsSchema instanceof RecordSchema) {
                if (((RecordSchema) itemsSchema).getCategory().equalsIgnoreCase(CATEGORY_PERSISTENT))
                    itemsSchema = new ReferenceSchema((RecordSchema) itemsSchema, true);
                else
                    itemsSchema = new EmbeddedSchema((RecordSchema) itemsSchema, true);
            }
            return new ArraySchema(itemsSchema);
        }


        /**
         * parse an enum dao into an EnumSchema object.
         *
         * @param dao: captured from source
         * @return an Enumschema object with all the info from dao captured.
         */
        private EnumSchema parseEnum(JsonNode dao) {
            // parseName returns null when neither the node nor its type object carries a name, and
            // getFull then throws here.
            SchemaName schemaName = this.parseName(dao);
            String schemaNameFull = schemaName.getFull().toLowerCase();

            // A cached enum is returned under its lowercased full name. The cast fails if a record
            // was stored earlier under the same name.
            if (this.parsedSchemas.containsKey(schemaNameFull))
                return (EnumSchema) this.parsedSchemas.get(schemaNameFull);

            Boolean isFinal = false;
            if (dao.has("final"))
                isFinal = dao.get("final").asBoolean(false);

            List<String> symbols = new ArrayList<>();
            if (dao.has("symbols")) {
                JsonNode daoSymbols = dao.get("symbols");
                if (daoSymbols.isArray()) {
                    for (JsonNode symbol : daoSymbols) {
                        symbols.add(symbol.asText());
                    }
                }
            }
            EnumSchema schema = new EnumSchema(
                    schemaName,
                    isFinal,
                    dao.has("importTimestamp") ? dao.get("importTimestamp").asText("") : "",
                    dao.has("signature") ? dao.get("signature").asText("") : "",
                    symbols.toArray(new String[symbols.size()]));
            if (schema != null)
                this.parsedSchemas.put(schemaNameFull, schema);
            return schema;
        }


        /**
         * parse the type of a schema field into a Schema object.
         *
         * @param fieldName,  string field name extracted from schema in original source
         * @param schemaField: Json tree capture from schema source
         * @return the Schema for the field type; record types are wrapped as reference or embedded schemas.
         * @throws JsonProcessingException: If we find an error while parsing tree.
         */
        private Schema parseFieldType(String fieldName, JsonNode schemaField) throws JsonProcessingException {
            // Record field types are wrapped as reference or embedded with false, in contrast to
            // the true used inside arrays and maps.
            if (schemaField.has("type")) {
                Schema fieldSchema = this.parse(schemaField.get("type"));
                if (fieldSchema instanceof RecordSchema) {
                    if (((RecordSchema) fieldSchema).getCategory().equalsIgnoreCase(CATEGORY_PERSISTENT))
                        fieldSchema = new ReferenceSchema((RecordSchema) fieldSchema, false);
                    else
                        fieldSchema = new EmbeddedSchema((RecordSchema) fieldSchema, false);
                }
                return fieldSchema;
            } else
                throw new PersisterException("Invalid field definition - missing type");
        }

        private LogicalSchema parseLogical(JsonNode dao) throws JsonProcessingException {
            String logicalType = dao.get("logicalType").asText().toLowerCase();
            Schema underlyingSchema = null;
            if (dao.has("type"))
                underlyingSchema = this.parse(dao.get("type"));
            return new LogicalSchema(logicalType, underlyingSchema);
        }

        /**
         * Parse a map schema object in JsonNode format into a MapSchema object
         *
         * @param dao: a valid map schema object - basic parsing happening here
         * @return an instance of MapSchema for the keys and values in the schema object.
         * @throws JsonProcessingException
         */
        private MapSchema parseMap(JsonNode dao) throws JsonProcessingException {
            Schema keysSchema = null;
            Schema valuesSchema = null;
            if (dao.has("keys")) {
                keysSchema = this.parse(dao.get("keys"));
                if (keysSchema instanceof RecordSchema) {
                    if (((RecordSchema) keysSchema).getCategory().equalsIgnoreCase(CATEGORY_PERSISTENT))
                        keysSchema = new ReferenceSchema((RecordSchema) keysSchema, true);
                    else
                        keysSchema = new EmbeddedSchema((RecordSchema) keysSchema, true);
                }
            }
            if (dao.has("values")) {
                valuesSchema = this.parse(dao.get("values"));
                if (valuesSchema instanceof RecordSchema) {
                    if (((RecordSchema) valuesSchema).getCategory().equalsIgnoreCase(CATEGORY_PERSISTENT))
                        valuesSchema = new ReferenceSchema((RecordSchema) valuesSchema, true);
                    else
                        valuesSchema = new EmbeddedSchema((RecordSchema) valuesSchema, true);
                }
            }
            return new MapSchema(keysSchema, valuesSchema);
        }

        /**
         * The node's own name wins. Otherwise the name is taken from an object-valued "type"; a
         * string-valued type gives no name.
         */
        private SchemaName parseName(JsonNode dao) {
            String name = null;
            String namespace = null;
            if (dao.has("name")) {
                name = dao.get("name").asText();
                if (dao.has("namespace"))
                    namespace = dao.get("namespace").asText();
            } else if (dao.has("type")) {
                JsonNode typedao = dao.get("type");
                if (typedao.isObject() && typedao.has("name")) {
                    name = typedao.get("name").asText();
                    if (typedao.has("namespace"))
                        namespace = typedao.get("namespace").asText();
                }
            }
            return this.createSchemaName(name, namespace);
        }

        /**
         * Parse an Avro record schema node_info into schema.RecordSchema object
         *
         * @param dao: a valid schema object according Avro recordSchema - basic parsing happening here
         * @return an instance of recordSchema according all the items in the schema object.
         * @throws JsonProcessingException
         */
        private RecordSchema parseRecord(JsonNode dao) throws JsonProcessingException {
            // A record reached only through "type": "record" is treated as persistent, so its
            // references are wrapped as ReferenceSchema.
            return this.parseRecord(dao, CATEGORY_PERSISTENT);
        }


        /**
         * Parse an Avro record schema node_info into schema.RecordSchema object
         *
         * @param dao:      a valid schema object according Avro recordSchema - basic parsing happening here
         * @param category: String with category according to this
         * @return an instance of recordSchema according all the items in the schema object.
         * @throws JsonProcessingException
         */
        private RecordSchema parseRecord(JsonNode dao, String category) throws JsonProcessingException {
            SchemaName name = this.parseName(dao);
            return this.parseRecord(dao, name, category);
        }

        /**
         * Parse an Avro record schema node_info into schema.RecordSchema object
         *
         * @param dao:        a valid schema object according Avro recordSchema - basic parsing happening here
         * @param schemaName: a valid schemaName to identify the RecordSchema in memory
         * @return an instance of recordSchema according all the items in the schema object.
         * @throws JsonProcessingException
         */
        private RecordSchema parseRecord(JsonNode dao, SchemaName schemaName, String category) throws JsonProcessingException {
            String schemaNameFull = schemaName.getFull().toLowerCase();

            // A record already parsed in this pass is returned as is, so a record that names
            // itself again through a field, an array item or a namedTypes entry resolves to the
            // same object rather than being parsed twice.
            if (this.parsedSchemas.containsKey(schemaNameFull))
                return (RecordSchema) this.parsedSchemas.get(schemaNameFull);

            boolean isFinal = false;
            if (dao.has("final"))
                isFinal = dao.get("final").asBoolean(false);

            String superClasses = null;
            if (dao.has("super")) {
                superClasses = dao.get("super").asText("");
            }

            RecordSchema superSchema = null;
            if (superClasses != null && superClasses.length() > 0)
                superSchema = this.getSuper(superClasses);

            RecordSchema schema = new RecordSchema(schemaName, category);
            schema.isFinal = isFinal;
            schema.setSuperSchema(superSchema);
            // The record is registered before its fields are parsed, so a field that refers back
            // to its own record finds it in parsedSchemas by name.
            this.putParsedSchema(schemaNameFull, schema);
            // importTimeStamp and signature are read for enums but are currently ignored for
            // records; both blocks are empty.
            if (dao.has("importTimeStamp")) {
            }
            if (dao.has("signature")) {
            }

            if (dao.has("fields")) {
                List<RecordField> recordFields = new ArrayList<>();

                JsonNode fields = dao.get("fields");

                for (JsonNode schemaField : fields) {
                    if (schemaField.has("name")) {
                        String fieldName = schemaField.get("name").asText();
                        Object defaultValue = null;
                        boolean generated = false;
                        boolean identity = false;
                        Schema fieldSchema = this.parseFieldType(fieldName, schemaField);
                        /* Additional attributes applied to the field */
                        if (schemaField.has("default"))
                            defaultValue = schemaField.get("default").asText("");
                        if (schemaField.has("generated"))
                            generated = schemaField.get("generated").asBoolean(false);
                        if (schemaField.has("identity"))
                            identity = schemaField.get("identity").asBoolean(false);

                        // Fields keep their source order in the array passed to setFields. A
                        // record without "fields" is left with whatever fields RecordSchema starts
                        // with.
                        RecordField field = new RecordField(fieldName, fieldSchema, null, generated, identity, defaultValue);
                        recordFields.add(field);
                    } else
                        throw new PersisterException("Invalid field definition - missing name");
                }

                schema.setFields(recordFields.toArray(new RecordField[0]));
            }

            return schema;
        }

        private RecordSchema getSuper(String superClasses) throws JsonProcessingException {
            if (superClasses == null) return null;

            String[] schemas = superClasses.split(",");

            // Only the first comma-separated entry of "super" is used as the super schema. An
            // entry starting with '%' yields no super schema, and an empty first entry would make
            // charAt(0) throw.
            if (schemas.length > 0 && schemas[0].charAt(0) != '%') {
                // The super name is parsed as a value node, so it resolves like a type reference by
                // name.
                Schema schema = this.parse(TextNode.valueOf(schemas[0]));
                if (schema instanceof RecordSchema)
                    return (RecordSchema) schema;
                else
                    return null;
            } else
                return null;

        }
    }
}
