/*
 * Describes a map by a key schema and a value schema, and writes it as a JSON map type.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

public class MapSchema extends Schema
{
    Schema keySchema;
    Schema valuesSchema;

    public MapSchema(Schema keySchema, Schema valuesSchema)
    {
        super(SchemaType.MAP);
        this.keySchema = keySchema;
        this.valuesSchema = valuesSchema;
    }

    public Schema getKeySchema() {
        return keySchema;
    }

    public Schema getValuesSchema() {
        return valuesSchema;
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public TypeCode getTypeCode() {
        return TypeCode.MAP;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    /**
     * Both schemas are written in nested form and must be non-null; string keys with int values
     * give { "type": "map", "keys":"string","values": "int"}.
     */
    @Override
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder) {

        builder.append("{ \"type\": \"map\", \"keys\":");
        builder = keySchema.toJsonBuilder(true,builder);
        builder.append(",\"values\": ");
        builder = valuesSchema.toJsonBuilder(true,builder);

        builder.append("}");
        return builder;
    }
}
