/*
 * Builds and caches a description of how a record schema is stored on the server, parsed from JSON
 * metadata that SchemaManager fetches by full record name. getIrisSerialization first checks a
 * static cache keyed by lowercased name; on a miss it parses the metadata into an embedded form (a
 * single map) or a persistent form (global name, index count, one SerialSchema per stored node, an
 * optional id key). Sharded persistent metadata also adds master and local classes and a shard
 * key. Field names are matched against the RecordSchema, then its super schema, then the metadata
 * itself. The finished object chooses a four-letter persister function code and builds the
 * matching buffer header suffix.
 */
package com.cyvodex.persister;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.PrimitiveSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;
import com.cyvodex.persister.schemas.ReferenceSchema;
import com.cyvodex.persister.schemas.Schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class IrisSerialization {
  /**
   * Keyed by the lowercased full schema name, so names differing only in case share one entry;
   * every get and put lowercases the name before touching the map.
   */
  static final Map<String, IrisSerialization> cache = new HashMap<>();
  /**
   * EMBEDDED is chosen only when metadata has a "category" whose text differs from the persistent
   * category constant; a missing category means PERSISTENT.
   */
  static enum Category {PERSISTENT, EMBEDDED};
  /**
   * A "sharded" value of 1 gives MASTER and any larger value gives LOCAL; zero or a missing value
   * leaves shardType null, which isSharded reports as unsharded.
   */
  static enum ShardType {MASTER, LOCAL};

  public Category getCategory() {
    return category;
  }

  public String getGlobalName() {
    return globalName;
  }

  public boolean isHasClassname() {
    return hasClassname;
  }

  public KeySerialSchema getIdKey() {
    return idKey;
  }

  public int getIndexCount() {
    return indexCount;
  }

  public int getKeyDegree() {
    return keyDegree;
  }

  public IrisSerialization getLocalSerialization() {
    return localSerialization;
  }

  public int getNodeCount() {
    return nodeCount;
  }

  public RecordSchema getSchema() {
    return schema;
  }

  public Map<String, Integer> getSerialNameIndex() {
    return serialNameIndex;
  }

  public String getServerLocalClass() {
    return serverLocalClass;
  }

  public String getServerMasterClass() {
    return serverMasterClass;
  }

  public ShardType getShardType() {
    return shardType;
  }

  public String getSqlTableName() {
    return sqlTableName;
  }

  public Map<String, Integer> getSubscriptIndex() {
    return subscriptIndex;
  }

  /**
   * These fields are filled by the parse methods while getIrisSerialization builds an instance; an
   * embedded serialization keeps the defaults for everything except category, schema and the
   * serial maps.
   */
  Category category;
  String globalName = null;
  boolean hasClassname = false;
  KeySerialSchema idKey = null;
  int indexCount = 0;
  int keyDegree = 0;
  IrisSerialization localSerialization = null;
  int nodeCount = 0;
  RecordSchema schema = null;
  /**
   * serialMaps, nodeCount, serialNameIndex, subscriptIndex and hasClassname are all assigned
   * together in setSerialMaps, so they stay consistent with each other.
   */
  SerialSchema[] serialMaps = null;
  Map<String, Integer> serialNameIndex = null;
  String serverLocalClass = null;
  String serverMasterClass = null;
  ShardType shardType = null;
  /**
   * Set only by parseSharded: the chosen shard key for a master shard and null for a local one.
   */
  KeySerialSchema shardKey = null;
  String sqlTableName = null;
  Map<String, Integer> subscriptIndex = null;

  private IrisSerialization() {
  }

  /**
   * Throws PersisterException on a miss; getIrisSerialization catches that exception to fall
   * through to fetching the metadata from the server.
   */
  static IrisSerialization getCachedSerialization(Schema dataType) {
    String name = dataType.getName().getFull();
    if (IrisSerialization.cache.containsKey(name.toLowerCase())) {
      return IrisSerialization.cache.get(name.toLowerCase());
    }
    throw new PersisterException(
            "IRISSerialization cache does not contain " + name + ", and no connection available to retrieve from server"
    );
  }

  /**
   * Both branches leave the new serialization stored under the lowercased name, so a later
   * registration for the same name overwrites an earlier one.
   */
  static void putCachedSerialization(String name, IrisSerialization serialization) {
    if (cache.containsKey(name.toLowerCase())) {
      cache.replace(name.toLowerCase(), serialization);
    } else {
      cache.put(name.toLowerCase(), serialization);
    }
  }

  static IrisSerialization getIrisSerialization(RecordSchema recordSchema, SchemaManager schemaManager) throws SQLException, JsonProcessingException {
    // Returns the cached serialization, or retrieves its definition from the server and caches it
    // Schemas without a namespace have no serialization, return null for them
    if (recordSchema.name.getNamespace() == null) {
      return null;
    }
    // Any exception from the cache lookup, not only a miss, sends control to the fetch-and-parse
    // path below.
    try {
      return getCachedSerialization(recordSchema);
    } catch (Exception e) {
      String name = recordSchema.name.getFull();
      JsonNode serializationSource = new ObjectMapper().readTree(schemaManager.getRecordMetadata(name));
      IrisSerialization irisSerialization = new IrisSerialization();
      // schema is assigned before any parsing because parseFields, parseKey, parseIndex and
      // resolveField all resolve field names against it.
      irisSerialization.schema = recordSchema; //TODO: check if it is needed at all or should be set on per-thread basis

      // asText falls back to the persistent constant when the node is not a value node, so only a
      // textual, different category selects the embedded form.
      if (serializationSource.has("category") && !serializationSource.get("category").asText(RecordSchema.RECORD_CATEGORY_PERSISTENT).equals(RecordSchema.RECORD_CATEGORY_PERSISTENT)) { // TODO: embedded doesn't need index yet
        irisSerialization.category = IrisSerialization.Category.EMBEDDED;
        SerialSchema[] serialMaps = new SerialSchema[1];
        serialMaps[0] = irisSerialization.parseEmbedded(serializationSource, schemaManager);
        irisSerialization.setSerialMaps(serialMaps);
      } else {
        irisSerialization.category = IrisSerialization.Category.PERSISTENT;
        irisSerialization.parsePersistent(serializationSource, schemaManager);
        // parseSharded runs after parsePersistent because the master branch uses the already
        // parsed idKey as the default shard key.
        if (serializationSource.has("sharded")) {
          int sharded = serializationSource.get("sharded").asInt(0);
          if (sharded > 0) {
            irisSerialization.shardType = sharded == 1 ? IrisSerialization.ShardType.MASTER : IrisSerialization.ShardType.LOCAL;
            irisSerialization.parseSharded(serializationSource, schemaManager);
          }
        }
      }
      // Nested serializations loaded during parsing (embedded field types, a shard's local class)
      // are cached before this outer one, which is stored last.
      IrisSerialization.putCachedSerialization(name, irisSerialization);
      return irisSerialization;
    }
  }

  /**
   * True for both master and local shards.
   */
  public boolean isSharded() {
    return shardType != null;
  }

  public SerialSchema[] getSerialMaps() {
    return this.serialMaps;
  }

  /**
   * nodeCount equals the array length. If two maps share a name or subscript, the later index
   * wins. A null subscript is a valid HashMap key: subscripts null and "x" give {null=0, "x"=1}.
   * hasClassname is derived last, from the same array.
   */
  void setSerialMaps(SerialSchema[] serialMaps) {
    this.serialMaps = serialMaps;
    nodeCount = serialMaps.length;
    serialNameIndex = new HashMap<>(); //All schema maps must have unique name
    subscriptIndex = new HashMap<>(); //subscript should be unique, but may be null
    for (int ptr = 0; ptr < serialMaps.length; ptr++) {
      serialNameIndex.put(serialMaps[ptr].name, ptr);
      subscriptIndex.put(serialMaps[ptr].subscript, ptr);
    }
    hasClassname = isClassNameStored(serialMaps);
  }

  /**
   * Returns null when the node has no "type" key. When "type" is not an object, or not a record
   * with fields, the map is returned with an empty field list. Name and subscript are left unset
   * for parsePersistent to fill in.
   */
  SerialSchema parseEmbedded(JsonNode source, SchemaManager schemaManager) throws JsonProcessingException, SQLException {
    // Handle mapping structure
    String structure = source.has("structure") ? source.get("structure").asText() : "";
    // Handle fields
    ArrayList<RecordField> serialFields = new ArrayList<>();
    if (source.has("type")) {
      JsonNode typeNode = source.get("type");
      if (typeNode.isObject()) {
        String type = typeNode.has("type") ? typeNode.get("type").asText() : "";
        if (type.equals("record") && typeNode.has("fields")) {
          serialFields = parseFields(typeNode.get("fields"), schemaManager);
        }
      }
      return new SerialSchema(structure, serialFields);
    }
    return null;
  }

  /**
   * The class name is copied to both server class fields here; parseSharded may later overwrite
   * both. Each storage field whose "idkey" is missing or "false" becomes a data node, and any
   * other value makes it the id key, with the last such field winning.
   */
  private void parsePersistent(JsonNode mdi, SchemaManager schemaManager) throws JsonProcessingException, SQLException {
    JsonNode globalNameNode = mdi.get("global");
    globalName = globalNameNode != null ? globalNameNode.asText() : "";
    indexCount = mdi.has("indexCount") ? mdi.get("indexCount").asInt(0) : 0;
    serverMasterClass = mdi.has("class") ? mdi.get("class").asText() : "";
    serverLocalClass = serverMasterClass;
    sqlTableName = mdi.has("sqltablename") ? mdi.get("sqltablename").asText(null) : null;
    ArrayList<SerialSchema> serialMaps = new ArrayList<>();
    JsonNode storageMdi = mdi;
    // The storage layout may sit in a nested "type" object or directly on the top-level metadata;
    // the nested form takes precedence.
    if (mdi.has("type") && mdi.get("type").isObject()) {
      storageMdi = mdi.get("type");
    }
    String type = storageMdi.has("type") ? storageMdi.get("type").asText("") : "";
    if (type.equals("record") && storageMdi.has("fields")) {
      JsonNode fields = storageMdi.get("fields");
      for (JsonNode storageField: fields) {
        String serialName = null;
        if (storageField.has("name")) {
          serialName = storageField.get("name").asText(null);
        }
        if (serialName == null) {
          throw new PersisterException("Invalid field definition - missing name");
        }
        String idkey = storageField.has("idkey") ? storageField.get("idkey").asText("false") : "false";
        if (idkey.equals("false")) {
          SerialSchema serialMap = parseEmbedded(storageField, schemaManager);
          String subscript = storageField.has("subscript") ? storageField.get("subscript").asText(null) : null;
          // The literal text "null" is normalized to a real null, so it indexes the same way as a
          // missing subscript.
          if (subscript != null && subscript.equals("null")) {
            subscript = null;
          }
          serialMap.name = serialName;
          serialMap.subscript = subscript;
          serialMaps.add(serialMap);
        } else {
          KeySerialSchema keySchema = parseKey(storageField, schemaManager);
          keySchema.name = serialName;
          idKey = keySchema;
          // keyDegree is the number of key fields, for example 2 for a composite key of two
          // properties, and drives the argument count in generateBufferHeaderSuffix.
          keyDegree = keySchema.fields.size();
        }
      }
    }
    // The list is copied into an array so that setSerialMaps can derive the node count and both
    // indexes in one pass.
    SerialSchema[] maps = new SerialSchema[serialMaps.size()];
    int ptr = 0;
    for (SerialSchema map: serialMaps) {
      maps[ptr++] = map;
    }
    setSerialMaps(maps);
  }

  /**
   * A master reads its local class from "localClass" and its own class from "class". A local shard
   * reads its own class from "class" and the master from "masterClass". Both branches end by
   * overwriting the server class fields, possibly with null.
   */
  void parseSharded(JsonNode source, SchemaManager schemaManager) throws SQLException, JsonProcessingException {
    String localClass, masterClass;
    if (shardType == ShardType.MASTER) {
      localClass = source.has("localClass") ? source.get("localClass").asText(null) : null;
      masterClass = source.has("class") ? source.get("class").asText(null) : null;
      KeySerialSchema shardKey;
      if (localClass != null) {
        RecordSchema localSchema = schemaManager.getSchemaForClass(localClass);
        // The local class's serialization is fetched recursively, which also places it in the
        // cache.
        localSerialization = IrisSerialization.getIrisSerialization(localSchema, schemaManager);
      }
      if (source.has("indexes")) {
        // The id key stays the shard key unless an index carries a "shardkey" entry; only the
        // first such index is parsed. Without an "indexes" key, shardKey keeps its null default.
        shardKey = idKey; // Might be null, if no keys at all
        JsonNode indexesLink = source.get("indexes");
        for (JsonNode index: indexesLink) {
          if (index.has("shardkey")) {
            shardKey = parseIndex(index, schemaManager);
            break;
          }
        }
        this.shardKey = shardKey;
      }
    } else {
      localClass = source.has("class") ? source.get("class").asText(null) : null;
      masterClass = source.has("masterClass") ? source.get("masterClass").asText(null) : null;
      this.shardKey = null; // Local shard can have any shardKey and doesn't care much
    }
    serverLocalClass = localClass;
    serverMasterClass = masterClass;
  }

  /**
   * A non-record type describes a single-field key, which counts as generated when "generated" is
   * "true" or the resolved field is an identity field. A record type with fields describes a
   * composite key whose generated flag stays false. Example: a single field "code", not identity
   * and with no "generated" entry, gives isGenerated false, so getPersisterFunction starts with
   * 'U'.
   */
  KeySerialSchema parseKey(JsonNode mdi, SchemaManager schemaManager) throws JsonProcessingException, SQLException {
    ArrayList<RecordField> serialFields = new ArrayList<>();
    boolean isGenerated = false;
    String type = mdi.has("type") ? mdi.get("type").asText("") : "";
    if (!type.equals("record")) {
      String fieldName = mdi.has("name") ? mdi.get("name").asText("") : ""; //If no field name, something very wrong...
      // A field unknown to the record schema is resolved from metadata or the super schema, and
      // its identity flag is read from the field that was added.
      if (!this.schema.exists(fieldName)) {
        serialFields.add(resolveField(fieldName, mdi, schemaManager));
      } else {
        serialFields.add(schema.getField(fieldName));
      }
      isGenerated = (mdi.has("generated") ? mdi.get("generated").asText("false") : "false").equals("true");
      if (!isGenerated && serialFields.get(0).isIdentity) {
        isGenerated = true;
      }
    } else if (mdi.has("fields")) {
      JsonNode fieldsNode = mdi.get("fields");
      serialFields = parseFields(fieldsNode, schemaManager);
    }
    // isIdKey is true only for the exact text "true"; the name is always "IDKEY" and keys carry no
    // subscript.
    boolean isIdKey = (mdi.has("idkey") ? mdi.get("idkey").asText("") : "").equals("true");
    KeySerialSchema serial = new KeySerialSchema(isIdKey, isGenerated, serialFields);
    serial.name = "IDKEY";
    serial.subscript = null;
    return serial;
  }

  /**
   * Expects an array of field definitions. Known names come from the record schema; others are
   * resolved from the super schema or the metadata, and a null result is skipped, so the returned
   * list can be shorter than the input.
   */
  ArrayList<RecordField> parseFields(JsonNode mdi, SchemaManager schemaManager) throws JsonProcessingException, SQLException {
	// For each field get a mapping
    ArrayList<RecordField> serialFields = new ArrayList<>();
    for (JsonNode schemaField: mdi) {
      String fieldName = schemaField.has("name") ? schemaField.get("name").asText("") : "";
      RecordField resolvedField = null;
      if (this.schema.exists(fieldName)) {
        resolvedField = this.schema.getField(fieldName);
      } else {
        resolvedField = resolveField(fieldName, schemaField, schemaManager);
      }
      // Add fields that we are sending
      if (resolvedField != null) {
    	// Add related schemas that we are sending
        Schema elementSchema = MapperBuilder.getElementSchema(resolvedField.schema);
        if (elementSchema instanceof ReferenceSchema) {
          // A reference element type is replaced by the schema parsed from this field's own "type"
          // metadata.
          resolvedField.schema = schemaManager.parseSchema(schemaField.get("type"));
        } else if (elementSchema instanceof EmbeddedSchema) {
          // Called only for its side effect of loading the embedded type's serialization into the
          // cache; the returned value is discarded.
          getIrisSerialization(((EmbeddedSchema) elementSchema).getReferencedSchema(), schemaManager);
        }
        serialFields.add(resolvedField);
      }
    }
    return serialFields;
  }

  /**
   * Returns null when the index has no "properties". Each property is a plain field name. Unknown
   * names are resolved against the index node itself, so any "origin" and "default" are read from
   * the index. The key is never marked as an id key, and its name defaults to "indexKey".
   */
  KeySerialSchema parseIndex(JsonNode indexMDI, SchemaManager schemaManager) throws JsonProcessingException {
    JsonNode properties = indexMDI.get("properties");
    if (properties == null || properties.isNull()) {return null;}
    boolean isGenerated;
    ArrayList<RecordField> serialFields = new ArrayList<>();
    isGenerated = false;
    for (JsonNode fieldNode: properties) {
      String fieldName = fieldNode.asText("");
      if (!this.schema.exists(fieldName)) {
        serialFields.add(resolveField(fieldName, indexMDI, schemaManager));
      } else {
        serialFields.add(this.schema.getField(fieldName));
      }
      // The generated flag comes from the index, not from the property, so it is recomputed on
      // every pass. Only the last property's identity flag, read from the field just added, can
      // still turn it on.
      isGenerated = (indexMDI.has("generated") ? indexMDI.get("generated").asText("") : "").equals("true");
      if (!isGenerated && serialFields.get(serialFields.size() - 1).isIdentity) {
        isGenerated = true;
      }
    }
    KeySerialSchema serial = new KeySerialSchema(false, isGenerated, serialFields);
    serial.name = indexMDI.has("name") ? indexMDI.get("name").asText("indexKey") : "indexKey";
    serial.subscript = null;
    return serial;
  }

  /**
   * Example: with origin "a.Base", schema "a.Child", and a super schema holding the field, the
   * super schema's field attributes are copied into a new RecordField. When the origin equals this
   * schema's own name, or no super schema has the field, the field is built from the metadata
   * instead.
   */
  private RecordField resolveField(String fieldName, JsonNode source, SchemaManager schemaManager) throws JsonProcessingException {
    RecordField fieldInfo = null;
    String origin = source.has("origin") ? source.get("origin").asText("") : "";
    // When the field is inherited from a super schema, copy its definition from there
    if (!this.schema.name.getFull().equals(origin) && this.schema.getSuperSchema() != null && this.schema.getSuperSchema().exists(fieldName)) {
      RecordField inheritedFieldInfo = this.schema.getSuperSchema().getField(fieldName);
      if (inheritedFieldInfo != null) {
        fieldInfo = RecordField.createFieldInfo(fieldName, inheritedFieldInfo.schema, inheritedFieldInfo.origin, inheritedFieldInfo.isGenerated, inheritedFieldInfo.isIdentity, inheritedFieldInfo.defaultValue);
      }
    } else {
      // Parse the field's schema from the metadata
      fieldInfo = addUnmappedField(fieldName, source, schemaManager);
    }
    return fieldInfo;
  }

  /**
   * The "default" node is converted to a plain Java object through Jackson. Following the argument
   * order used in resolveField, the field is created with isGenerated true and isIdentity false.
   */
  RecordField addUnmappedField(String name, JsonNode source, SchemaManager schemaManager) throws JsonProcessingException {
    Object defaultValue = new ObjectMapper().convertValue(source.get("default"), Object.class);
    String origin = source.has("origin") ? source.get("origin").asText() : null;
    return RecordField.createFieldInfo(name, schemaManager.parseSchema(source), origin, true, false, defaultValue);
  }

  /**
   * Call codes for the function codes below; generateBufferHeaderSuffix treats any code at or
   * above XEP_SSND as the XEP form.
   */
  static final long VALUE_FUNCTION = 8;
  static final long VOID_PROCEDURE = 26;
  static final long XEP_SSND = 448;
  static final long XEP_SSRD = 449;
  static final long XEP_SMND = 450;
  static final long XEP_SMRD = 451;
  /**
   * Keys follow the four-letter scheme of getPersisterFunction: S or U, then S or M, then N or R,
   * then D or I.
   */
  static final Map<String, Long> functionMap = new HashMap<String, Long>() {{
    put("SSND", XEP_SSND);
    put("SSRD", XEP_SSRD);
    put("SMND", XEP_SMND);
    put("SMRD", XEP_SMRD);
    put("USND", VOID_PROCEDURE);
    put("UMND", VOID_PROCEDURE);
    put("SSNI", VOID_PROCEDURE);
    put("SSRI", VALUE_FUNCTION);
    put("SMNI", VOID_PROCEDURE);
    put("SMRI", VALUE_FUNCTION);
    put("USNI", VOID_PROCEDURE);
    put("UMNI", VOID_PROCEDURE);
  }};

  /**
   * Requires idKey to be set. Position 0 becomes 'U' when the key is not generated, position 1 'M'
   * for more than one node, position 2 'R' when an id is returned, and position 3 'I' when indexes
   * exist and indexOpt is 2. Deferred indexing (indexOpt 1) is rejected for user-supplied ids.
   * Example: generated key, 3 nodes, returnId false, indexCount 2, indexOpt 2 gives "SMNI".
   */
  public char[] getPersisterFunction(boolean returnId, int indexOpt) {
    char[] persisterFunction = {'S','S','N','D'};
    if (!idKey.isGenerated) {
      if (indexOpt == 1) {
        throw new PersisterException(PersisterMessage.DEFERRED_INDEX_USER_ID);
      }
      persisterFunction[0] = 'U';
    }
    if (nodeCount > 1) {
      persisterFunction[1] = 'M';
    }
    if (returnId) {
      persisterFunction[2] = 'R';
    }
    if (indexCount > 0 && indexOpt == 2) {
      persisterFunction[3] = 'I';
    }
    return persisterFunction;
  }

  /**
   * Only the first field of each map is checked, so every map must have at least one field.
   */
  public boolean isClassNameStored(SerialSchema[] serialMaps) {
    for (SerialSchema map: serialMaps) {
      if (map.fields.get(0).getName().equals("%%CLASSNAME")) {return true;}
    }
    return false;
  }

  /**
   * Example: indexCount 3 with the deferred mode gives 1; indexCount 3 with any other mode gives
   * 2; indexCount 0 gives 0 whatever the mode.
   */
  public int getIndexOption(int indexMode) {
    if (indexCount == 0) {
      // If class has no indices no action and no cost
      return 0;
    }
    if (indexMode == Persister.INDEX_MODE_DEFERRED) {
      // For class with index controlled by master client only
      return 1;
    }
    // If index mode is set and there are indices we presume client is aware of what it does, as it's not default.
    // Only way to not write indices is to set index mode to 0
    return 2;
  }

  /**
   * keyDegree is not recomputed here; it keeps the value set during parsing.
   */
  public void setIdKey(KeySerialSchema idKey) {
    this.idKey = idKey;
  }

  /**
   * Non-null only for a master shard whose metadata listed indexes and that has an id key or a
   * "shardkey" index.
   */
  public KeySerialSchema getShardKey() {
    return shardKey;
  }

  ListWriter generateBufferHeaderSuffix(String functionCode, int indexOpt) throws SQLException {
    ListWriter headerSuffix = new ListWriter(800,"");
    Long persisterFunction = functionMap.get(functionCode);
    // XEP codes write the global name and indexOpt, plus the node count only for SMND. Every other
    // code writes a routine name, "%apiXEP", an argument count, the local class and optional
    // counts.
    if (persisterFunction >= XEP_SSND) {
      headerSuffix.set(getGlobalName());
      headerSuffix.set(indexOpt);
      if (persisterFunction == XEP_SMND) {
        headerSuffix.set(getNodeCount());
      }
    } else {
      headerSuffix.set("writeArray" + functionCode);
      headerSuffix.set("%apiXEP");
      // The count starts at 2 and grows by one for multiple nodes and one for a composite key.
      // Example: "UMNI" with nodeCount 3 and keyDegree 1 writes "writeArrayUMNI", "%apiXEP", 3,
      // the local class, then 3.
      int argCount = 2;
      int keyDegree = getKeyDegree();
      int nodeCount = getNodeCount();
      if (nodeCount > 1) {
        argCount += 1;
      }
      if (keyDegree > 1) {
        argCount += 1;
      }
      headerSuffix.set(argCount);
      headerSuffix.set(getServerLocalClass());
      if (nodeCount > 1) {
        headerSuffix.set(nodeCount);
      }
      if (keyDegree > 1) {
        headerSuffix.set(keyDegree);
      }
    }
    return headerSuffix;
  }

  /**
   * Describes one stored node: its name, its layout (one of the structure constants), the
   * subscript that locates it, and its fields in order.
   */
  static class SerialSchema {
    public String name;
    public String structure;
    public String subscript;
    public ArrayList<RecordField> fields;

    public static final String SERIAL_STRUCTURE_KEY = "key";
    public static final String SERIAL_STRUCTURE_LIST = "list";
    public static final String SERIAL_STRUCTURE_NODE = "node";

    public SerialSchema() {}

    public SerialSchema(String structure, ArrayList<RecordField> fields) {
      this.structure = structure;
      this.fields = fields;
    }

    public SerialSchema(String name, String structure, String subscript, ArrayList<RecordField> fields) {
      this.name = name;
      this.structure = structure;
      this.subscript = subscript;
      this.fields = fields;
    }

    /**
     * The subscript is written quoted, or as a bare null. With no fields, the opening bracket is
     * the last character, so a closing bracket is appended and the result is "fields": [].
     */
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder) {
      builder.append("{");
      builder.append("\"name\":\"");
      builder.append(this.name);
      builder.append("\", \"structure\":\"");
      builder.append(this.structure);
      builder.append("\", \"subscript\":");
      if (this.subscript != null) {
        builder.append("\"");
        builder.append(this.subscript);
        builder.append("\"");
      } else {
        builder.append("null");
      }
      builder.append(", \"type\": \"record\", \"fields\": [");
      for (RecordField field: this.fields) {
        builder = field.toJson(nest, builder);
        builder.append(",");
      }
      // Replace the trailing comma, or close an empty list
      if (builder.charAt(builder.length() - 1) == ',') {
        builder.setCharAt(builder.length() - 1, ']');
      } else {
        builder.append(']');
      }
      builder.append('}');
      return builder;
    }

    @Override
    public boolean equals(Object obj) {
      return false;
    }
  }

  /**
   * Always uses the "key" structure. serializedType is the single field's schema, or the string
   * primitive schema when the key has several fields.
   */
  public static class KeySerialSchema extends SerialSchema {
    public final RecordField generatedKeyField = null; //TODO: implement key generated by shard master
    public final boolean isIdKey;
    public final boolean isGenerated;
    public final Schema serializedType;

    public KeySerialSchema(boolean isIdKey, boolean isGenerated, ArrayList<RecordField> fields) {
      super(SerialSchema.SERIAL_STRUCTURE_KEY, fields);
      this.isIdKey = isIdKey;
      this.isGenerated = isGenerated;
      this.serializedType = determineSerializedType(fields);
    }

    /**
     * Names are returned in key order, matching the order of fields.
     */
    public String[] getKeyFieldNames() {
      String[] keyFields = new String[fields.size()];
      int i = 0;
      for(RecordField field: fields) {
        keyFields[i] = field.name;
        i++;
      }
      return keyFields;
    }

    /**
     * Example: one int field gives that field's schema; two fields, or zero, give the string
     * primitive schema.
     */
    private Schema determineSerializedType(ArrayList<RecordField> keyFields) {
      if (keyFields.size() == 1) {
        return keyFields.get(0).getSchema();
      }
      return PrimitiveSchema.getPrimitiveSchema(Schema.SchemaType.STRING); // TODO: support encoded %ListOfDataTypes
    }

    /**
     * Unlike the base form, this writes the key flags, generatedKeyField and serializedType, and
     * omits the subscript.
     */
    @Override
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder) {
      builder.append("{");
      builder.append("\"name\":\"");
      builder.append(this.name);
      builder.append("\", \"structure\":\"");
      builder.append(this.structure);
      builder.append("\", \"isIdKey\":");
      builder.append(this.isIdKey);
      builder.append(", \"isGenerated\":");
      builder.append(this.isGenerated);
      if (generatedKeyField != null) {
        builder.append(", \"generatedKeyField\":");
        builder = this.generatedKeyField.toJson(true, builder);
      } else {
        builder.append(", \"generatedKeyField\":null");
      }
      builder.append(", \"serializedType\":\"");
      builder.append(this.serializedType.type);
      builder.append("\", \"type\": \"record\", \"fields\": [");
      for (RecordField field: this.fields) {
        builder = field.toJson(nest, builder);
        builder.append(",");
      }
      // Replace the trailing comma, or close an empty list
      if (builder.charAt(builder.length() - 1) == ',') {
        builder.setCharAt(builder.length() - 1, ']');
      } else {
        builder.append(']');
      }
      builder.append('}');
      return builder;
    }

  }
}
