/*
 * Describes a named enumeration with a fixed list of symbol strings and writes it as a JSON enum
 * type.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

public class EnumSchema extends NamedSchema
{
    public String[] symbols;

    public EnumSchema(SchemaName name, Boolean isFinal, String importTimestamp, String signature, String[] symbols)
    {
        super(SchemaType.ENUM,name,isFinal,importTimestamp,signature);
        this.symbols = symbols;
    }

    @Override
    public TypeCode getTypeCode()
    {
        return TypeCode.ENUM;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    /**
     * Always writes the full definition whatever nest is, and writes only the name, not the final
     * flag, timestamp or signature that NamedSchema would add. For example, name Color with RED
     * and GREEN gives {"name":"Color","type": "enum", "symbols": ["RED","GREEN"]}. Null symbols
     * throw NullPointerException.
     */
    @Override
    public StringBuilder toJsonBuilder(boolean nest, StringBuilder builder) {
        builder.append("{");
        if(name!=null)
        {
            builder = name.toJsonBuilder(true,builder);
        }
        builder.append(",\"type\": \"enum\", \"symbols\": [");
        for(String symbol:symbols)
        {
            builder.append("\"");
            builder.append(symbol);
            builder.append("\",");
        }
        // Replaces the comma after the last symbol with ']', e.g. ["A","B", becomes ["A","B"], or
        // closes an empty list.
        if(builder.charAt(builder.length()-1) == ',')
            builder.setCharAt(builder.length()-1,']');
        else
            builder.append(']');
        builder.append('}');
        return builder;
    }

}
