/*
 * Holds the fixed English texts for the persister's error messages as string constants. The name
 * prefixes group them by the area that raises them: arguments, connection, deferred indexes,
 * object mapping, queries, schemas, storage and security. Texts that contain %s are templates for
 * String.format, taking one argument per placeholder in order, as PojoRecord does with
 * RECORD_FIELD_NOT_ACCESSIBLE. Texts without a placeholder are used as they stand.
 */
package com.cyvodex.persister;

/**
 * Has only public static final String fields and no instance state, so every use reads a constant
 * through the class name.
 */
public class PersisterMessage {

    /**
     * Takes one argument, the name of the rejected argument, which is placed before the word
     * argument.
     */
    public static final String ARGUMENT_INVALID_NULL_EMPTY = "Invalid %s argument: null or empty";

    public static final String ARGUMENT_NON_NULL_RIGHT = "Cannot pass a non-null argument to the right of a null argument.";

    public static final String BUFFER_APPEND_ERROR = "error appending buffer";

    public static final String CLASS_NOT_FOUND = "Corresponding Object Script class not found, make sure to synchronize the schema first.";

    /**
     * Unlike CLASS_NOT_FOUND, this template takes the class name as its single argument.
     */
    public static final String CLASS_NOT_FOUND_NAME = "Class not found: %s";

    public static final String CONNECTION_NOT_CONNECTED = "Not connected";

    public static final String CONNECTION_SERVER_VERSION_NOT_SUPPORTED = "CyvoDex Iris Persister is not supported by the specified server";

    public static final String DEFERRED_INDEX_BUILD_INVALID_MODE = "Index mode is IMMEDIATE, cannot build deferred items";

    public static final String DEFERRED_INDEX_BUILD_ERROR = "Server reported an error while building deferred items: %s";

    public static final String DEFERRED_INDEX_USER_ID = "Cannot use deferred index mode with user assigned ID";

    public static final String NATIVE_CANNOT_CREATE_IRIS = "IRIS Native API - cannot create IRIS instance";

    public static final String NULL_OBJECT_CLASS = "Null object or class.";

    public static final String OBJECT_MAPPER_ARRAY_DIMENSIONS = "Only up to five dimensional arrays supported.";

    /**
     * Takes one argument for the unknown type; String.format prints an object through its
     * toString, and a null argument as the word null.
     */
    public static final String OBJECT_MAPPER_FIELD_TYPE_INVALID = "Unknown type: %s";

    public static final String OBJECT_MAPPER_FIELD_TYPE_OBJECT_INVALID = "java.lang.Object is not a valid Persister type.";

    public static final String OBJECT_MAPPER_FIELD_TYPE_PARAMETERIZED_INVALID = "Unrecognized parameterized type: %s";

    public static final String OBJECT_READER_ID_KEY_MISMATCH = "The number of ID elements does not match the IDKEY definition";

    public static final String OBJECT_WRITER_ABSTRACT_VALUE = "Cannot write() abstract values";

    public static final String OBJECT_WRITER_EMPTY_SERIAL_MAPS = "Empty serial maps passed to IrisWriter";

    public static final String QUERY_BULK_FETCH_IDS = "Unable to process ids during bulk fetch for class: %s";

    public static final String QUERY_CLOSED = "Query is closed.";

    public static final String QUERY_EXECUTE_NOT_CALLED = "execute has not been called.";

    public static final String QUERY_INVALID = "Not a query: %s";

    public static final String QUERY_NO_CURRENT_OBJECT = "No current object.";

    public static final String QUERY_PARAMETERS_NOT_BOUND = "Not all parameters are bound";

    /**
     * Takes two arguments in order: the object's current Id, then the Id the update tried to set.
     * Swapping them reverses what the message says.
     */
    public static final String QUERY_UPDATE_ID = "Attempt to update object's Id. Object's Id: %s. New Id: %s.";

    public static final String RECORD_FIELD_NOT_ACCESSIBLE = "Record field '%s' is not accessible";

    public static final String SCHEMA_FIELD_DOES_NOT_EXIST = "Field %s does not exist in schema.";

    /**
     * Takes three arguments: the class name, the first annotation name without its at sign (the
     * template already supplies it), and the second item exactly as it should appear.
     */
    public static final String SCHEMA_GENERATOR_ANNOTATIONS_INCOMPATIBLE = "Incompatible annotations for class %s: @%s and %s";

    public static final String SCHEMA_GENERATOR_GENERATED_ID_TYPE_INVALID = "Generated @Id has to be java.lang.Long type.";

    /**
     * Takes three arguments in order: the serial class, the value of the generated attribute, and
     * the field name, which the template already wraps in escaped double quotes.
     */
    public static final String SCHEMA_GENERATOR_GENERATED_ID_ON_SERIAL = "Serial class: %s includes an @Id(generated=%s) annotation on field \"%s\" and this import is in flat mode. Please remove the annotation or import in full mode.";

    public static final String SCHEMA_GENERATOR_INDEX_FIELD_NOT_FOUND = "Invalid index %s (index field %s not found)";

    public static final String SCHEMA_GENERATOR_INDEX_MULTIPLE_IDKEYS = "Only one IDKEY allowed.";

    public static final String SCHEMA_GENERATOR_INDEX_IDKEY_AND_FLAT_MODE = "Serial class: %s includes and index annotation defining an idkey, but this import is in flat mode. Please remove the annotation or import in full mode.";

    public static final String SCHEMA_GENERATOR_INDEX_IDKEY_AND_ID_FIELD = "IDKEY specified for a class already marked with @Id.";

    /**
     * Takes four arguments in order: the class, the index, the property name (quoted by the
     * template) and the embedded class.
     */
    public static final String SCHEMA_GENERATOR_INDEX_FIELD_REFERENCES_EMBEDDED = "Class %s: Index on %s is defined on a property \"%s\" of embedded class (%s). This is not supported by Persister";

    /**
     * Takes four arguments in the same shape: the class, the index field, the component name
     * (quoted by the template) and the class it points to.
     */
    public static final String SCHEMA_GENERATOR_INDEX_FIELD_REFERENCES_IMPLICIT_EMBEDDED = "Class %s: Invalid index: (index field %s) component \"%s\" points to class not explicitly embedded (%s). This is not supported by Persister";

    public static final String SCHEMA_GENERATOR_INDEX_NAME_INVALID = "Invalid index name: %s";

    public static final String SCHEMA_GENERATOR_USER_ID_TYPE_INVALID = "User defined @Id can be only int, long, Integer, Long or String.";

    public static final String SCHEMA_GENERATOR_MULTIPLE_IDS = "Cannot have more than one @Id.";

    /**
     * Takes one argument, the item the property name belongs to; the 180-character limit is
     * written into the text itself.
     */
    public static final String SCHEMA_GENERATOR_PROPERTY_NAME_TOO_LONG = "Property name for %s is longer than 180 characters.";

    public static final String SCHEMA_NOT_FOUND = "Schema %s not found on server";

    public static final String SCHEMA_NOT_PRIMITIVE = "Expected a valid PrimitiveSchema, not %s";

    /**
     * Takes two arguments; for example, String.format(SCHEMA_NOT_IMPLEMENTED, "A", "B") yields
     * "Not a A - cannot be B".
     */
    public static final String SCHEMA_NOT_IMPLEMENTED = "Not a %s - cannot be %s";

    public static final String SCHEMA_IMPORT_EXTENT_NOT_EMPTY = "Cannot import - extent for %s not empty.";

    public static final String SCHEMA_LOADER_PARSE_ERROR = "Error parsing schema";

    public static final String SCHEMA_NAMED_SCHEMA_REQ = "IRIS Schema Registry requires a named schema";

    public static final String SCHEMA_PERSISTENT_NO_ID = "Invalid IRIS Schema - no IDKEY defined";

    public static final String SCHEMA_TEXT_TOO_LONG = "Schema metadata text too long.";

    public static final String SECURITY_PERSISTER_NOT_AUTHORIZED = "User is not authorized to use Persister";

    public static final String SECURITY_DIRECT_LOAD_NOT_AUTHORIZED = "User is not authorized for DirectLoad";

    public static final String SERVER_ERROR_EXTENT_EMPTY = "Error in extentEmpty call.";

    public static final String STORE_NULL_ARRAY = "Cannot store null object array.";

    public static final String STORE_NULL_ID = "Cannot store object, user assigned ID is invalid";

    public static final String STORE_NULL_OBJECT = "Cannot store null object.";

    public static final String STORE_REFERENCE_ERROR = "Unable to store reference: class \"%s\"";

    /**
     * Takes three arguments: first the referenced item's description, unquoted, then the field
     * name and the class name, both quoted by the template.
     */
    public static final String STORE_REFERENCE_FIELD_IDKEY_NOT_USER_ASSIGNED = "%s referenced by field \"%s\" of class \"%s\" does not have a valid user assigned ID";

    public static final String STORE_SET_ARRAY = "Set Array %s";

    public static final String STORE_UPDATE_ID_REQ = "Cannot updateObject without an ID.";
}
