package com.cyvodex.persister;

import com.cyvodex.persister.schemas.ArraySchema;
import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.MapSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;
import com.cyvodex.persister.schemas.Schema;

/**
 * The MapperBuilder instance returns a Mapper instance when successfully built.
 *
 *  @see com.cyvodex.persister.Mapper
 */
class MapperBuilder {

	/**
	 * The targetFieldIndex array contains a position-based mapping of target fields and source fields
	 */
	Integer[] targetFieldIndex;

	/**
	 * List of nested mappers ordered by target field index
	 */
	Mapper[] fieldMappers;

	/**
	 * The source schema
	 */
	RecordSchema sourceType;

	/**
	 * The target schema
	 */
	RecordSchema targetType;

	/**
	 * Empty mapper builder constructor - we don't do anything here, just initialize our objects to null
	 */
	MapperBuilder() {
		this.sourceType = null;
		this.targetType = null;
		this.targetFieldIndex = null;
	}

	/**
	 * Constructor with two parameters: source and target types
	 *
	 * @param sourceType Constructor takes a sourceType schema
	 * @param targetType Constructor takes a targetType schema
	 */
	MapperBuilder(RecordSchema sourceType, RecordSchema targetType) {
		this.sourceType = sourceType;
		this.targetType = targetType;
		if (targetType != null) {
			// Both arrays are sized to the target field count, so every target index has one slot.
			// Slots start null, which means unmapped.
			this.targetFieldIndex = new Integer[targetType.getFields().length];
			this.fieldMappers = new Mapper[targetType.getFields().length];
		} else {
			this.fieldMappers = null;
			this.targetFieldIndex = null;
		}
	}

	/**
	 * Static builder() method.
	 * <p>
	 * Allows us to create a builder without specifying types
	 *
	 * @return A MapperBuilder instance
	 */
	static MapperBuilder builder() {
		return  new MapperBuilder();
	}

	/**
	 * Get the element schema of the schema, unwrapping array items and map values recursively
	 *
	 * @param schema A Schema instance
	 * @return The type of the elements contained in the schema
	 */
	static Schema getElementSchema(Schema schema) {
		// Nested arrays and maps are unwrapped all the way down, so a list of maps of embedded
		// types gives the embedded schema.
		if (schema instanceof ArraySchema)
			return getElementSchema( ((ArraySchema)schema).itemsSchema );
		else if (schema instanceof MapSchema)
			return getElementSchema( ((MapSchema) schema).getValuesSchema() );
		else
			return schema;
	}

	/**
	 * Returns a new builder with the given source type and this builder's target type.
	 *
	 * @param sourceType The source schema type to map from
	 * @return A Builder instance with source type information
	 */
	final MapperBuilder mapFrom(RecordSchema sourceType) {
		return new MapperBuilder(sourceType, this.targetType);
	}

	/**
	 * Returns a new builder with this builder's source type and the given target type.
	 *
	 * @param targetType The target schema type to map to
	 * @return A Builder instance with target type information
	 */
	final MapperBuilder mapTo(RecordSchema targetType) {
		return new MapperBuilder(this.sourceType, targetType);
	}

	/**
	 * Maps a source field to a target field, optionally with a mapper for the field values.
	 *
	 * @param fromName An string representing the name of the source field to map from
	 * @param toName A string representing the name of the target field to map to
	 * @param fieldMapper An instance of a Mapper that will do the conversions between fields
	 * @return A Builder instance with schema information
	 */
	final MapperBuilder mapField(String fromName, String toName, Mapper fieldMapper) {
		// Both names must exist. An index of -1 makes the array store throw
		// ArrayIndexOutOfBoundsException.
		Integer sourceFieldIdx = this.sourceType.getFieldIndex(fromName);
		Integer targetFieldIdx = this.targetType.getFieldIndex(toName);
		this.targetFieldIndex[targetFieldIdx] = sourceFieldIdx;
		if (fieldMapper != null) {
			this.fieldMappers[targetFieldIdx] = fieldMapper;
		} else {
			Schema targetSchema = getElementSchema(this.targetType.getField(targetFieldIdx).schema);
			// whenever we have an embedded class situation, we iterate over the actual data structures and map by name the fields there
			if (targetSchema instanceof EmbeddedSchema) {
				RecordField sourceField = this.sourceType.getField(sourceFieldIdx);
				EmbeddedSchema sourceSchema = (EmbeddedSchema) getElementSchema(sourceField.schema);
				MapperBuilder fieldBuilder = new MapperBuilder(sourceSchema.getReferencedSchema(), ((EmbeddedSchema) targetSchema).getReferencedSchema());
				fieldBuilder.mapFieldsByName();
				this.fieldMappers[targetFieldIdx] = fieldBuilder.build();
			}
		}
		return this;
	}

	/**
	 * Maps a source field to a target field without an explicit field mapper.
	 *
	 * @param fromName An string representing the name of the source field to map from
	 * @param toName A string representing the name of the target field to map to
	 * @return A Builder instance with schema information
	 */
	final MapperBuilder mapField(String fromName, String toName) {
		return mapField(fromName, toName, null);
	}

	/**
	 * Maps every source field to the target field with the same name.
	 *
	 * @return A MapperBuilder instance
	 */
	final MapperBuilder mapFieldsByName() {
		// Any earlier mappings in targetFieldIndex are reset here, but fieldMappers keeps its
		// entries.
		this.targetFieldIndex = new Integer[this.targetType.getFields().length];
		this.sourceType.getFieldNameIndex().forEach((fieldName, fieldIndex) -> {
			// A source field the target lacks, such as one dropped in a newer schema, has nothing
			// to map to and is skipped.
			if (this.targetType.getFieldIndex(fieldName) > -1)
				this.mapField(fieldName, fieldName);
		});
		return this;
	}

	/**
	 * Build a new mapper from this builder.
	 *
	 * @return Mapper instance
	 */
	Mapper build() {
		// The arrays are passed in, not copied, so later mapField calls on this builder also
		// change the built Mapper.
		return new Mapper(this.sourceType, this.targetType, this.targetFieldIndex, this.fieldMappers);
	}

}
