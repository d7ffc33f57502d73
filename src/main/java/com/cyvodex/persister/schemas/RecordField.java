/*
 * Describes one field of a record: its name, value schema and origin, flags for generated and
 * identity fields, and an optional default value. It caches the schema's type code and whether the
 * schema is primitive when it is constructed, and writes itself as a JSON field entry.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

public class RecordField
{
    public String name;
    public Schema schema;
    public String origin;
    public boolean isGenerated;
    public boolean isIdentity;
    public Object defaultValue;
    /**
     * True only when the schema is a PrimitiveSchema instance; a LogicalSchema over int, for
     * example, is not primitive.
     */
    public boolean isPrimitive;
    private TypeCode typeCode;

    /**
     * Builds an empty field with null name, schema and origin and false flags, for use within the
     * package.
     */
    RecordField()
    {
        this(null,null,null,false,false,null);
    }
    public RecordField(String name, Schema schema, String origin, boolean isGenerated, boolean isIdentity)
    {
        this(name,schema,origin,isGenerated,isIdentity,null);
    }

    public RecordField(String name, Schema schema, String origin, boolean isGenerated, boolean isIdentity, Object defaultValue)
    {
        this.name = name;
        this.schema = schema;
        this.origin = origin;
        this.isGenerated = isGenerated;
        this.isIdentity = isIdentity;
        this.defaultValue = defaultValue;
        // typeCode and isPrimitive are captured once here; a null schema, as the no-argument
        // constructor passes, gives no type code. Assigning schema later does not update them;
        // only setTypeCode changes typeCode.
        this.typeCode = schema == null ? null : schema.getTypeCode();
        this.isPrimitive = (schema instanceof PrimitiveSchema);
    }

    public String getName()
    {
        return name;
    }

    public String getOrigin()
    {
        return this.origin;
    }

    public Schema getSchema() {
        return schema;
    }

    public TypeCode getTypeCode()
    {
        return typeCode;
    }

    public void setTypeCode(TypeCode typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * These static factories only forward to the matching constructor.
     */
    public static RecordField createFieldInfo(String name, Schema schema, String origin, boolean isGenerated, boolean isIdentity)
    {
        return createFieldInfo(name,schema,origin,isGenerated,isIdentity,null);
    }
    public static RecordField createFieldInfo(String name, Schema schema, String origin, boolean isGenerated, boolean isIdentity, Object defaultValue)
    {
        return new RecordField(name,schema,origin,isGenerated, isIdentity,defaultValue);
    }

    @Override
    public String toString() {
        return toJson();
    }

    public String toJson()
    {
        StringBuilder builder = new StringBuilder();
        return toJson(false,builder).toString();
    }

    /**
     * nest is ignored and the schema is always written in nested form, so a null schema throws
     * NullPointerException; for example, a field age with the int schema gives {"name":"age",
     * "type":"int"}.
     */
    public StringBuilder toJson(boolean nest, StringBuilder builder)
    {
        builder.append('{');
        builder.append("\"name\":\"");
        builder.append(this.name);
        builder.append("\", \"type\":");
        builder = schema.toJsonBuilder(true,builder);
        builder.append('}');
        return builder;
    }
}
