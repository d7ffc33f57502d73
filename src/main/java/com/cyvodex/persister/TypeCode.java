/*
 * Lists the kinds of value that schemas and record fields are classified into; each schema class
 * reports one through getTypeCode, and a RecordField stores that result when it is built.
 */
package com.cyvodex.persister;

public enum TypeCode {
    NULL,
    SHORT,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    BYTE,
    CHAR,
    STRING,
    SHORT_OBJECT,
    INTEGER_OBJECT,
    LONG_OBJECT,
    FLOAT_OBJECT,
    DOUBLE_OBJECT,
    BOOLEAN_OBJECT,
    BYTE_OBJECT,
    CHARACTER_OBJECT,
    SQL_DATE,
    SQL_TIME,
    SQL_TIMESTAMP,
    UTIL_DATE,
    BIG_DECIMAL,
    ENUM,
    OBJECT,
    INTERFACE,
    SERIALIZED,
    LIST,
    SET,
    MAP,
    ARRAY,
    EMBEDDED,
    REFERENCE,
    RECORD,
    SERIALIZATION,
    LOGICAL
}
