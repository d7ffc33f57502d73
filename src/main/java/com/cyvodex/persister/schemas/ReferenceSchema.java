/*
 * Marks a field that points to a separately stored record, as the logical type "iris-reference"
 * with an OID-format flag. When nested it writes the record's full name, e.g. "a.b.C"; otherwise
 * it wraps the record's nested form in a type object.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

public class ReferenceSchema extends LogicalSchema
{
    RecordSchema referencedSchema;
    boolean oidFormat;
    public ReferenceSchema(RecordSchema referencedSchema, boolean oidFormat) {
        // Unlike EmbeddedSchema, the underlying type is the record itself rather than BYTES, so
        // getUnderlyingType returns the same schema as getReferencedSchema.
        super(LogicalSchema.LOGICAL_TYPE_IRIS_REFERENCE, referencedSchema);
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
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public TypeCode getTypeCode()
    {
        return TypeCode.REFERENCE;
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
