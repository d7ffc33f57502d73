/*
 * Describes a named record made of an ordered array of fields, with a map from field name to array
 * position for lookups by name. It also holds a category, persistent by default or embedded, and
 * an optional super schema. Fields are passed at construction or replaced later through setFields,
 * which rebuilds the name index. Its JSON form is the NamedSchema header followed by category,
 * type and fields.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

import java.util.HashMap;
import java.util.Map;

public class RecordSchema extends NamedSchema
{

    public static final String RECORD_CATEGORY_EMBEDDED = "embedded";
    public static final String RECORD_CATEGORY_PERSISTENT = "persistent";

    /**
     * Position i in fields and the value i in fieldNameIndex refer to the same field; setFields
     * keeps the two in step.
     */
    protected RecordField[] fields;
    protected Map<String, Integer> fieldNameIndex;
    protected RecordSchema superSchema;
    protected String category;

    public RecordSchema(SchemaName name)
    {
        this(name,RECORD_CATEGORY_PERSISTENT,null);
    }
    public RecordSchema(SchemaName name, String recordCategory)
    {
        this(name,recordCategory,null);
    }
    public RecordSchema(SchemaName name,String recordCategory,RecordField[] fields)
    {
        // The header always starts with final set to false and with no timestamp or signature.
        super(SchemaType.RECORD,name,false,null,null);
        this.category = recordCategory;
        // The index starts as an empty map, so on a record without fields getFieldIndex returns -1
        // and exists(String) returns false.
        fieldNameIndex = new HashMap<String, Integer>();

        if(fields!=null)
        {
            setFields(fields);
        }
    }

    public String getCategory()
    {
        return this.category;
    }
    public RecordSchema getSuperSchema()
    {
        return this.superSchema;
    }
    public RecordField getField(int fieldIndex)
    {
        return fields[fieldIndex];
    }
    /**
     * An unknown name gets null from the index, and unboxing it for getField(int) throws
     * NullPointerException; check with exists or getFieldIndex first.
     */
    public RecordField getField(String fieldName)
    {
        return getField(fieldNameIndex.get(fieldName));
    }
    public Integer getFieldIndex(RecordField field)
    {
        return getFieldIndex(field.name);
    }
    public Integer getFieldIndex(String fieldName)
    {
        if(fieldNameIndex.containsKey(fieldName))
        {
            return fieldNameIndex.get(fieldName);
        }
        else
            return -1;
    }
    /**
     * Returns the map itself, so changes to it alter later lookups.
     */
    public Map<String, Integer> getFieldNameIndex()
    {
        return fieldNameIndex;
    }
    public RecordField[] getFields()
    {
        return fields;
    }
    @Override
    public TypeCode getTypeCode()
    {
        return TypeCode.RECORD;
    }
    /**
     * The index must lie within the fields array, and fields must already be set.
     */
    public boolean exists(int fieldIndex)
    {
        return fields[fieldIndex] != null;
    }
    public boolean exists(String fieldName)
    {
        if(fieldNameIndex.containsKey(fieldName))
        {
            return exists(fieldNameIndex.get(fieldName));
        }else
            return false;
    }
    public void setCategory(String category)
    {
        this.category = category;
    }
    /**
     * A later duplicate name overwrites an earlier one, e.g. fields a,b,a map "a" to 2. A null
     * array sets the index to null, after which name lookups throw. Each array gets a new index,
     * so names of earlier fields are not kept.
     */
    public void setFields(RecordField[] fields)
    {
        this.fields = fields;
        if(fields!=null)
        {
            fieldNameIndex = new HashMap<String, Integer>();
            for(int idx = 0; idx < fields.length;idx++)
            {
                fieldNameIndex.put(fields[idx].name,idx);
            }
        }
        else
        {
            fieldNameIndex = null;
        }
    }
    public void setSuperSchema(RecordSchema superSchema)
    {
        this.superSchema = superSchema;
    }
    @Override
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder)
    {
        // The return value can be ignored because every path in the header appends to and returns
        // the builder passed in. With nest and a name, only the name pairs are written and nothing
        // follows.
        super.toJsonBuilder(nest,builder);
        if(!nest) {

            
                builder.append(", \"category\":\"");
                builder.append(this.category);
                builder.append("\", \"type\": \"record\", \"fields\": [");
                // Fields that were never set are written as an empty list.
                for(RecordField field : this.fields == null ? new RecordField[0] : this.fields)
                {
                    builder =  field.toJson(nest,builder);
                    builder.append(",");
                }
                // Replaces the comma after the last field with ']', or closes an empty list.
                if(builder.charAt(builder.length()-1) == ',')
                    builder.setCharAt(builder.length()-1,']');
                else
                    builder.append(']');
                builder.append('}');


        }
        return builder;
    }

}
