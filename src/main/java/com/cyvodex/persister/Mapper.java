package com.cyvodex.persister;

import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;

import java.util.List;

/**
 * Mapper enables the adaptation of Record interface calls from one schema to another.
 */
class Mapper {

	/**
	 * Array of field mappers, indexed by the list of target fields (one per target field)
	 */
	private final Mapper[] fieldMappers;

	/**
	 * The source schema.
	 */
	private final RecordSchema sourceType;

	/**
	 * The target schema. Our Record interface adaptation is made to match this schema.
	 */
	private final RecordSchema targetType;

	/**
	 * Array of fields, indexed by the list of target fields (one per target field) and pointing to source fields.
	 */
	private final Integer[] targetFieldIndex;

	/**
	 * Construct a new Mapper instance with the given parameters.
	 *
	 * @param sourceType The source schema of the mapper
	 * @param targetType The target schema of the mapper
	 * @param targetFieldIndex An array of target field => source field mappings
	 * @param fieldMappers An array of nested field mappers, indexed by target field
	 */
	Mapper(RecordSchema sourceType, RecordSchema targetType, Integer[] targetFieldIndex, Mapper[] fieldMappers) {
		this.sourceType = sourceType;
		this.targetType = targetType;
		this.targetFieldIndex = targetFieldIndex;
		this.fieldMappers = fieldMappers;
	}

	/**
	 * Given a target field position, get the corresponding source field position. A null result indicates
	 * that the target field is not mapped.
	 *
	 * @param targetFieldIdx An int representing the field position in the target Record
	 * @return An Integer representing the corresponding field position in the source Record (can be null)
	 */
	Integer getSourceFieldIndex(Integer targetFieldIdx) {
		// Unboxing throws NullPointerException when the index is null. A null entry means the
		// target field is unmapped, and a source index of null then reaches get(int) as a null.
		return this.targetFieldIndex[targetFieldIdx];
	}

	/**
	 * Given a field name, return the field mapper (or null if none is found).
	 *
	 * @param fieldName A string representing the name of the field to check
	 * @return A Mapper instance or null
	 */
	Mapper getFieldMapper(String fieldName) {
		int fieldIndex = getFieldIndex(fieldName);
		// Index -1 means the name is not in the target schema. Unknown names and unmapped nested
		// fields both give null.
		if (fieldIndex > -1) {
			if (this.fieldMappers[fieldIndex] != null) return this.fieldMappers[fieldIndex];
		}
		return null;
	}

	/**
	 * Return the target type
	 *
	 * @return A RecordSchema instance
	 */
	RecordSchema getTargetType() {
		return targetType;
	}

	/**
	 * For convenience, allow request for field index from a field (delegates to internal targetType field).
	 *
	 * @param field A RecordField of the target schema
	 * @return An Integer representing the field index in the target Record
	 */
	Integer getFieldIndex(RecordField field ) {
		return this.targetType.getFieldIndex(field);
	}

	/**
	 * For convenience, allow request for field index from a field name (delegates to internal targetType field).
	 *
	 * @param fieldName String representation of the field name, returns a field index
	 * @return An Integer representing the field index in the target Record
	 */
	Integer getFieldIndex(String fieldName) {
		return this.targetType.getFieldIndex(fieldName);
	}

	/**
	 * For convenience, allow request for field index from a field in the given schema.
	 *
	 * @param field A RecordField to look up
	 * @param schema The schema to look the field up in
	 * @return An Integer representing the field index in the given schema
	 */
	Integer getFieldIndex(RecordField field, RecordSchema schema) {
		return schema.getFieldIndex(field);
	}

	/**
	 * GetFieldValue returns a field value from the record object, reading the source field mapped to the
	 * given target field index.
	 *
	 * @param record A Record instance (source)
	 * @param targetFieldIdx An Integer representing the field index of the target
	 * @return The object value of the target schema field
	 */
	Object getFieldValue(Object record, Integer targetFieldIdx) {
		// The record must implement Record. An unmapped target field makes the null source index
		// fail on unboxing.
		return (((Record)record).get(this.getSourceFieldIndex(targetFieldIdx)));
	}

	/**
	 * GetFieldValue returns a field value from the record object. It expects a Field
	 * instance and will use the field index internally.
	 * <p>
	 * Returns null when the field is not mapped.
	 *
	 * @param record A Record instance (source)
	 * @param field A RecordField instance for the target schema
	 * @return The object value of the target schema field
	 */
	Object getFieldValue(Object record, RecordField field) {
		// An unmapped field fails on a null unboxing, and that is turned into null here. A
		// NullPointerException thrown inside get is hidden in the same way.
		try {
			return (((Record) record).get(this.getSourceFieldIndex(this.getFieldIndex(field, targetType))));
		} catch (NullPointerException npe) {
			return null;
		}
	}

	/**
	 * Return the key field values of the given object.
	 * <p>
	 * Returns null when any key value is missing.
	 *
	 * @param object The Java object we are interested in getting the id from
	 * @param keySerialSchema A SerialSchema object for the current K/V schema
	 * @return An array holding the key field values
	 */
	Object[] getKeyValueAsArray(Object object, IrisSerialization.KeySerialSchema keySerialSchema) {
		// Read the key from the object and return it as an array
		try {
			Object[] idValues = new Object[keySerialSchema.fields.size()];
			// A generated key has one value only, slot 0, taken from generatedKeyField. Any later
			// slots stay null.
			if (keySerialSchema.isGenerated) {
				if (keySerialSchema.generatedKeyField==null) return null;
				idValues[0] = this.getFieldValue(object, this.targetType.getFieldIndex(keySerialSchema.generatedKeyField));
				if (idValues[0]==null) return null;
				return idValues;
			} else {
				int i=0;
				for (RecordField fieldInfo : keySerialSchema.fields) {
					idValues[i]=this.getFieldValue(object, this.targetType.getFieldIndex(fieldInfo));
					// One missing key part makes the whole key null, so a partly filled array is
					// never returned.
					if (idValues[i]==null) return null;
					i++;
				}
				return idValues;
			}
		} catch (Exception ex) {
			throw new PersisterException(ex);
		}
	}

	List<String> computeSerializationMap(IrisSerialization irisSerialization) {
		return null;
	}
}
