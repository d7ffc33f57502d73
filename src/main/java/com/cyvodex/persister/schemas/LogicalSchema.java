/*
 * Wraps an underlying schema with a logical type name, such as date or decimal, that tells how the
 * underlying values are read; EmbeddedSchema and ReferenceSchema build on it for records. It
 * writes itself as the underlying type plus a logicalType member.
 */
package com.cyvodex.persister.schemas;

import com.cyvodex.persister.TypeCode;

public class LogicalSchema extends Schema
{
    /**
     * These are the logical type names written into the logicalType member; EmbeddedSchema and
     * ReferenceSchema pass LOGICAL_TYPE_IRIS_EMBEDDED and LOGICAL_TYPE_IRIS_REFERENCE.
     */
    public final static String LOGICAL_TYPE_DECIMAL = "decimal";
    public final static String LOGICAL_TYPE_DATE = "date";
    public final static String LOGICAL_TYPE_TIME_MILLIS = "time-millis";
    public final static String LOGICAL_TYPE_TIME_MICROS = "time-micros";
    public final static String LOGICAL_TYPE_TIMESTAMP_MILLIS = "timestamp-millis";
    public final static String LOGICAL_TYPE_TIMESTAMP_MICROS = "timestamp-micros";
    public final static String LOGICAL_TYPE_DURATION = "duration";
    public final static String LOGICAL_TYPE_IRIS_EMBEDDED = "iris-embedded";
    public final static String LOGICAL_TYPE_IRIS_REFERENCE = "iris-reference";

    public final static String LOGICAL_TYPE_UUID = "uuid";
    public final static String LOGICAL_TYPE_TIMESTAMP_IRIS_POSIX = "timestamp-iris-posix";
    /**
     * Scale and precision start at 0 and epoch at null; this class only reads them.
     */
    int scale=0;
    int precision = 0;
    Schema underlyingType;
    String logicalType;
    String epoch = null;

    public LogicalSchema(String logicalType, Schema underlyingType)
    {
        super(SchemaType.LOGICAL);
        this.logicalType = logicalType;
        this.underlyingType = underlyingType;
    }

    public int getScale() {
        return scale;
    }

    public int getPrecision() {
        return precision;
    }

    public Schema getUnderlyingType()
    {
        return underlyingType;
    }

    public String getEpoch()
    {
        return epoch;
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public TypeCode getTypeCode() {
        return TypeCode.LOGICAL;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    /**
     * This method and setLogicalType override the Schema versions, which throw PersisterException,
     * so any logical schema can be queried without a cast.
     */
    @Override
    public String getLogicalType() {
        return logicalType;
    }

    @Override
    public void setLogicalType(String logicalType) {
        this.logicalType = logicalType;
    }

    /**
     * nest is ignored; for example, a date over int writes {"type": "int","logicalType": "date"}
     * followed by a space.
     */
    @Override
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder)
    {
        builder.append("{\"type\": ");
        builder = underlyingType.toJsonBuilder(true,builder);
        builder.append(",\"logicalType\": \"");
        builder.append(logicalType);
        builder.append("\"} ");

        return builder;
    }
}
