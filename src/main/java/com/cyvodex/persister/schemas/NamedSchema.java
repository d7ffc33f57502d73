/*
 * Base for schemas that carry a SchemaName together with a final flag, an import timestamp, import
 * flags and a signature. Its JSON writer emits the shared header of a named type and leaves the
 * object open, so that a subclass such as RecordSchema can finish it.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

public abstract class NamedSchema extends Schema
{
    public final SchemaName name;
    public Boolean isFinal;
    public String importTimestamp;
    public int importFlags;
    public String signature;

    public NamedSchema(SchemaType type, SchemaName name, Boolean isFinal)
    {
        super(type);
        this.name = name;
        this.isFinal = isFinal;
    }
    public NamedSchema(SchemaType type,SchemaName name, Boolean isFinal, String importTimestamp, String signature)
    {
        super(type);
        this.name = name;
        this.isFinal = isFinal;
        // The timestamp and signature are stored through setFingerPrint, the same call that
        // changes them later.
        setFingerPrint(importTimestamp,signature);

    }
    public void setFingerPrint(String importTimeStamp, String signature)
    {
        this.importTimestamp = importTimeStamp;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public TypeCode getTypeCode()
    {
        return TypeCode.LIST;
    }

    @Override
    public boolean isPrimitive()
    {
        return false;
    }

    @Override
    public SchemaName getName()
    {
        return this.name;
    }

    /**
     * In nested form with a name, this writes only the name pairs, e.g.
     * "name":"C","namespace":"a.b", and returns. Otherwise it opens a brace and writes name,
     * final, importTimestamp, importFlags and signature. Any of these that is null is skipped,
     * except importFlags, which is a primitive and always written. The closing brace is left to
     * the caller.
     */
    @Override
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder)
    {
        if(nest && name!=null) {
            return name.toJsonBuilder(nest,builder);
        }
            builder.append("{");
            if(name!=null)
            {
                builder = name.toJsonBuilder(true,builder);
            }
            if(isFinal !=null)
            {
                builder.append(",\"final\":");
                builder.append(isFinal.toString());
            }
            if(importTimestamp !=null)
            {
                builder.append(",\"importTimestamp\":\"");
                builder.append(importTimestamp);
                builder.append("\"");
            }
            builder.append(",\"importFlags\":");
            builder.append(importFlags);
            if(signature !=null)
            {
                builder.append(",\"signature\":\"");
                builder.append(signature);
                builder.append("\"");
            }
            return builder;
    }
}
