/*
 * Marks a field whose value is a record stored inside its owner, as the logical type
 * "iris-embedded" over the BYTES primitive schema, and keeps the record schema and an OID-format
 * flag. Inside another schema it writes only the record's full name; at top level it wraps the
 * record's nested form in a type object.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

import java.util.Objects;

public class EmbeddedSchema extends LogicalSchema
{
    RecordSchema referencedSchema;
    boolean oidFormat;
    public EmbeddedSchema(RecordSchema referencedSchema, boolean oidFormat) {
        // The underlying schema is the cached BYTES instance from PrimitiveSchema, so all embedded
        // schemas built here share that one object.
        super(LogicalSchema.LOGICAL_TYPE_IRIS_EMBEDDED, PrimitiveSchema.getPrimitiveSchema(SchemaType.BYTES));
        this.referencedSchema = referencedSchema;
        this.oidFormat = oidFormat;
    }

    public RecordSchema getReferencedSchema() {
        return referencedSchema;
    }

    public boolean isOidFormat() {
        return oidFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmbeddedSchema that = (EmbeddedSchema) o;
        return oidFormat == that.oidFormat && referencedSchema.equals(that.referencedSchema);
    }

    @Override
    public TypeCode getTypeCode()
    {
        return TypeCode.EMBEDDED;
    }

    /**
     * Hashes the same two values that equals compares, so schemas that are equal get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(referencedSchema.hashCode(), oidFormat);
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder) {
        if(!nest)
        {
            builder.append("{ \"type\": ");
            builder = referencedSchema.toJsonBuilder(true,builder);
            builder.append("}");

        }else{
            builder.append("\"");
            builder.append((referencedSchema.getName().getFull()));
            builder.append("\"");
        }
        return builder;
    }
}
