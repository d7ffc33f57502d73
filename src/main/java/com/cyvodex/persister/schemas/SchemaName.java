/*
 * Holds a possibly qualified schema name split into a simple name and a namespace, with the joined
 * full name used for equality and hashing. A dotted name supplies its own namespace in place of
 * the argument. It writes itself as JSON name and namespace members, with or without enclosing
 * braces.
 */
package com.cyvodex.persister.schemas;

public class SchemaName
{
    private final String name;
    private final String namespace;
    private final String full;

    public SchemaName(String name)
    {
        this(name, null);
    }
    /**
     * For example, "a.b.C" gives namespace "a.b", name "C" and full "a.b.C" whatever namespace is
     * passed, while ".C" leaves an empty namespace that becomes null, so full is just "C". A null
     * name makes all three parts null.
     */
    public SchemaName(String name, String namespace)
    {
        if (name == null)
        { // anonymous
            this.full = null;
            this.namespace = null;
            this.name = null;

        } else {
            int lastDot = name.lastIndexOf('.');
            if (lastDot < 0)
            { // unqualified name
                this.name = name;
            } else { // qualified name
                namespace = name.substring(0, lastDot); // overrides namespace
                this.name = name.substring(lastDot + 1, name.length());
            }
            if ("".equals(namespace))
            {
                namespace = null;
            }
            this.namespace = namespace;
            this.full = (this.namespace == null) ? this.name : (this.namespace + '.' + this.name);
        }
    }
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof SchemaName))
            return false;
        SchemaName that = (SchemaName) obj;
        // Two anonymous names have no full name, and are equal.
        return java.util.Objects.equals(this.full, that.getFull());
    }

    /**
     * Hashes full, the same value that equals compares, with 0 for an anonymous name.
     */
    public int hashCode()
    {
        return (full == null) ? 0 : full.hashCode();
    }

    public String getName()
    {
        return name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getFull()
    {
        return full;
    }

    public String toString()
    {
        return toJson(false);
    }

    protected String toJson(boolean nest){
        StringBuilder builder = new StringBuilder();
        return toJsonBuilder(nest,builder).toString();
    }

    /**
     * With nest the pairs are written without braces, so NamedSchema can place them inside its own
     * object.
     */
    protected StringBuilder toJsonBuilder(boolean nest, StringBuilder builder) {
        if(!nest)
        {
            builder.append("{");
        }
        builder.append("\"name\":\"");
        builder.append(this.name);
        builder.append("\"");
        // An unqualified name has no namespace, so none is written.
        if(this.namespace != null)
        {
            builder.append(",\"namespace\":\"");
            builder.append(this.namespace);
            builder.append("\"");
        }
        if(!nest)
        {
            builder.append("}");
        }
        return builder;
    }
}
