package com.cyvodex.persister;

import com.cyvodex.persister.schemas.RecordSchema;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A mutable row of elements, exposing various data
 */
public interface Record {
    //
    // Basic access by pointer or index
    // These elements may not have any metadata defined.
    //
    Object[] getId();

    /**
     * Positional access; an implementation may return no metadata for the value.
     */
    Object apply(int idx);

    public abstract int fieldIndex(String name);

    public abstract Object get(int i);

    public abstract void set(Object i, Object o);

    Object[] getArray(int i);

    public abstract <T> T getAnyValAs(int i);

    /**
     * The caller chooses T. A wrong choice fails only at the point where the value is used.
     */
    @SuppressWarnings("unchecked")
    public abstract <T> T getAs(int i);

    @SuppressWarnings("unchecked")
    public abstract <T> T getAs(String name);


    //
    // Getting column data by known index
    // (fails if column value is not of correct type)
    //
    BigDecimal getDecimal(int idx);

    boolean getBoolean(int idx);
    void setBoolean(Object i, boolean val);

    byte getByte(int idx);
    void setByte(Object i, byte val);

    char getChar(int idx);
    void setChar(Object i, char val);

    Date getDate(int idx);

    double getDouble(int idx);
    void setDouble(Object i, double val);

    Record getEmbedded(int idx);

    float getFloat(int idx);
    void setFloat(Object i, float val);

    int getInt(int idx);
    void setInt(Object i, int val);

    public abstract <K, V> Map<K, V> getJavaMap(int i);

    <T> List<T> getList(int idx);

    long getLong(int idx);
    void setLong(Object i, long val);

    @SuppressWarnings("unchecked")
    <K, V> Map<K, V> getMap(int idx);

    <E> Set<E> getSet(int idx);

    Record getRecord(int idx, RecordSchema schema);

    // returning the object Short in order to select the proper getter
    Short getShort(int idx);
    void setShort(Object i, Short val);

    String getString(int idx);

    Timestamp getTimestamp(int i);
    UUID getUUID(int i);

    boolean isNullAt(int idx);

    int length();
    int size();

    /**
     * Return a string representation of the row
     */
    public abstract String toString();
}
