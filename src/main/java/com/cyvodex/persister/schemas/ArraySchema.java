/*
 * Describes a list whose elements all follow one item schema, which is either given directly or
 * looked up by primitive type name, and writes itself as a JSON array type.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.PersisterException;
import com.cyvodex.persister.PersisterMessage;
import com.cyvodex.persister.SchemaManager;
import com.cyvodex.persister.TypeCode;

import java.util.Objects;

public class ArraySchema  extends Schema
{
    public Schema itemsSchema;

    public ArraySchema(Schema itemsSchema)
    {
        super(SchemaType.ARRAY);
        this.itemsSchema = itemsSchema;
    }
    /**
     * The name is lower-cased before both lookups in SchemaManager.PRIMITIVES, so "INT" and "int"
     * find the same entry; a name with no entry throws PersisterException and a null name throws
     * NullPointerException, so only primitive item types can be named this way.
     */
    public ArraySchema(String itemsType)
    {
        super(SchemaType.ARRAY);
        if(SchemaManager.PRIMITIVES.containsKey(itemsType.toLowerCase()))
        {
            this.itemsSchema = PrimitiveSchema.getPrimitiveSchema(SchemaManager.PRIMITIVES.get(itemsType.toLowerCase()));
            return;
        }
        throw new PersisterException(String.format(PersisterMessage.SCHEMA_NOT_PRIMITIVE,itemsType));

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArraySchema that = (ArraySchema) o;
        return itemsSchema.equals(that.itemsSchema);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(itemsSchema.hashCode());
    }
    @Override
    public boolean isPrimitive()
    {
        return false;
    }

    @Override
    public TypeCode getTypeCode()
    {
        return TypeCode.LIST;
    }

    /**
     * The items are written in nested form; for example, int items give { "type": "array",
     * "items": "int"}.
     */
    @Override
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder) {
        builder.append("{ \"type\": \"array\", \"items\": ");
        builder = itemsSchema.toJsonBuilder(true,builder).append("}");
        return builder;
    }
}
