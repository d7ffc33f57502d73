/*
 * Represents the built-in scalar types, keeping one shared instance per SchemaType in a static
 * cache, and writes each as its quoted lower-case type name.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

import java.util.HashMap;
import java.util.Map;

public class PrimitiveSchema  extends Schema
{
    /**
     * The cache is filled lazily by getPrimitiveSchema; because the constructor is private, every
     * instance comes from here.
     */
    private static Map<SchemaType,PrimitiveSchema> primitives = new HashMap<SchemaType,PrimitiveSchema>();

    private PrimitiveSchema(SchemaType type)
    {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public TypeCode getTypeCode()
    {
        // BYTES maps to TypeCode.BYTE, and any SchemaType not listed here, such as RECORD, gives
        // null.
        switch (type)
        {
            case STRING: return TypeCode.STRING;
            case SHORT: return TypeCode.SHORT;
            case INT: return TypeCode.INT;
            case LONG: return TypeCode.LONG;
            case FLOAT: return TypeCode.FLOAT;
            case DOUBLE: return TypeCode.DOUBLE;
            case BOOLEAN: return TypeCode.BOOLEAN;
            case BYTES: return TypeCode.BYTE;
            case NULL: return TypeCode.NULL;
            default:
                return null;

        }
    }

    /**
     * The first request for a type creates and stores its instance, and later requests return that
     * same object, so two lookups of INT yield one instance.
     */
    public static PrimitiveSchema getPrimitiveSchema(SchemaType schemaType)
    {
        if(!primitives.containsKey(schemaType))
        {
           PrimitiveSchema primitive = new PrimitiveSchema(schemaType);
           primitives.put(schemaType,primitive);
           return primitive;
        }
        return primitives.get(schemaType);

    }

    @Override
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder)
    {
        builder.append("\"");
        builder.append(type.getName().toLowerCase());
        builder.append("\"");
        return builder;
    }

}
