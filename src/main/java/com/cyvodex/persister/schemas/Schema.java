/*
 * Base of every schema kind. It holds the SchemaType and gives default answers for operations that
 * only some kinds support: false or null for field lookups, and a PersisterException for record,
 * name, logical and superclass access. Subclasses override what applies to them and supply their
 * type code and JSON writer. toString goes through toJson, which runs toJsonBuilder at top level
 * with a fresh builder.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.PersisterException;
import com.cyvodex.persister.TypeCode;

import java.util.Map;

public abstract class Schema
{
    public SchemaType type;

    /**
     * These are the kinds of schema; each constant keeps its lower-case name, e.g. BOOLEAN gives
     * "boolean", which PrimitiveSchema writes as its JSON type.
     */
    public enum SchemaType
    {
        RECORD,
        ENUM,
        ARRAY,
        MAP,
        UNION,
        FIXED,
        LOGICAL,
        STRING,
        BYTES,
        SHORT,
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        BOOLEAN,
        NULL,
        REFERENCE ;

        private String name = this.name().toLowerCase();
        public String getName(){
            return name;
        }
    }

    /**
     * Leaves type null for subclasses that assign it themselves, as PrimitiveSchema does.
     */
    public Schema() {

    }

    public Schema(SchemaType type)
    {
        this.type = type;
    }

    @Override
    public abstract boolean equals(Object obj);

    /**
     * Returns true by default, so only a subclass that overrides this is reported as
     * non-primitive.
     */
    public boolean isPrimitive()
    {
        return true;
    }

    public boolean exists(String fieldName)
    {
        return false;
    }

    public boolean exists(int fieldIndex)
    {
        return false;
    }

    public RecordField getField(String fieldName)
    {
        return null;
    }

    public RecordField getField(int fieldIndex)
    {
        return null;
    }

    public Map<String, Integer> getFieldNameIndex()
    {
        throw new PersisterException( "Not a RecordSchema - cannot get field names");
    }

    public RecordField[] getFields()
    {
        throw new PersisterException( "Not a RecordSchema - cannot get field names");
    }

    public void setFields( RecordField[] fields)
    {
        throw new PersisterException("Not a RecordSchema - cannot set fields");
    }

    public SchemaName getName()
    {
        throw new PersisterException("Not a NamedSchema - cannot get name");
    }

    public String getLogicalType()
    {
        throw new PersisterException( "Not a LogicalSchema - cannot get logicalType" );
    }

    public void setLogicalType(String logicalType)
    {
        throw new PersisterException( "Not a LogicalSchema - cannot set logicalType" );
    }

    public String getSuperClasses()
    {
        throw new PersisterException( "Not a NamedSchema - cannot get superClasses");
    }

    public void setSuperClasses(String superClasses)
    {
        throw new PersisterException( "Not a NamedSchema - cannot set superClasses");
    }

    public abstract TypeCode getTypeCode();

    @Override
    public String toString() {
        return toJson();
    }

    public String toJson(){
        return toJson(false);
    }
    protected String toJson(boolean nest)
    {
        StringBuilder builder = new StringBuilder();
        return toJsonBuilder(nest,builder).toString();
    }
    /**
     * Writers append to the given builder and return it. nest is true when the schema is written
     * inside another; EmbeddedSchema, for example, then writes only the record's full name.
     */
    protected abstract StringBuilder toJsonBuilder(boolean nest, StringBuilder builder);

}
