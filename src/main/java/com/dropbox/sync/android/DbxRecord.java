package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A container for the fields of a specific record in a Datastore table.
 */
public class DbxRecord extends DbxFields {

    /**
     * Cached once at construction, so getId never crosses into native code.
     */
    private final String mId;
    private final DbxTable mTable;
    /**
     * Never zero (asserted in the constructor) and owned by this object. It is freed once, in
     * finalize. Package-visible so RecordListOps can reach the same native record.
     */
    final long mNativeHandle;

    /**
     * Thrown when a record ID is illegal.
     */
    public static class IllegalRecordId extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        IllegalRecordId(String id) {
            super("Illegal record ID '" + id + "'.");
        }
    }

    // ========================================================================
    // record type constants
    // ========================================================================

    private static final int NVT_NONE = 0;
    private static final int NVT_BOOL = 1;
    private static final int NVT_INTEGER = 2;
    private static final int NVT_DOUBLE = 3;
    private static final int NVT_STRING = 4;
    private static final int NVT_BLOB = 5;
    private static final int NVT_TIMESTAMP = 6;
    private static final int NVT_LIST = 7;

    /**
     * Maps the NVT_* codes to ValueType. NVT_NONE (0) means the field is absent and maps to null;
     * getFieldType and getList rely on that null to mean "no such field". Any other unknown code
     * throws rather than being read as absent.
     */
    ValueType fromNativeValueType(int nvt) {
        switch (nvt) {
        case NVT_NONE: return null;
        case NVT_BOOL: return ValueType.BOOLEAN;
        case NVT_INTEGER: return ValueType.LONG;
        case NVT_DOUBLE: return ValueType.DOUBLE;
        case NVT_STRING: return ValueType.STRING;
        case NVT_BLOB: return ValueType.BYTES;
        case NVT_TIMESTAMP: return ValueType.DATE;
        case NVT_LIST: return ValueType.LIST;
        default:
            throw new IllegalArgumentException("Unknown native value type " + nvt + ".");
        }
    }

    // ========================================================================
    // constructor and lifetime management
    // ========================================================================

    DbxRecord(DbxTable table, long nativeHandle) {
        super(SubclassInit.NO_MEM_FIELDS);
        if (table == null) throw new NullPointerException("Table can't be null.");
        mTable = table;

        // A zero handle would be handed to every later native call and to nativeFree, so it is
        // rejected before it is used to read the ID.
        CoreAssert.isTrue(nativeHandle != 0);
        mNativeHandle = nativeHandle;
        // Must follow the assignment above, because the ID is read through the handle.
        mId = nativeGetId(mNativeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        // After this the handle must not be used. RecordListOps holds a reference to its record,
        // so the record stays reachable for as long as a list over one of its fields is in use.
        nativeFree(mNativeHandle);
        super.finalize();
    }

    // ========================================================================
    // record id
    // ========================================================================

    /**
     * Gets the table this record belongs to.
     */
    public DbxTable getTable() {
        return mTable;
    }

    /**
     * @return This record's ID.
     */
    public String getId() {
        return mId;
    }

    /**
     * @return True if this record has been deleted.
     */
    public boolean isDeleted() {
        return nativeIsDeleted(mNativeHandle);
    }

    /**
     * Marks this record as deleted.
     */
    public void deleteRecord() {
        // The write checks run before the native delete, so a rejected call leaves native state
        // unchanged.
        checkBeforeWrite();
        nativeDeleteRecord(mNativeHandle);
    }

    /**
     * Checks if the given record ID is valid. The ID may not be null.
     */
    public static boolean isValidId(String id) {
        // Null is rejected here with its own message instead of being passed to native code.
        if (id == null) throw new NullPointerException("ID can't be null.");
        return nativeIsValidId(id);
    }

    /**
     * Throws IllegalRecordId for a rejected ID and otherwise returns the argument unchanged, so it
     * can wrap an argument inline.
     */
    static String checkId(String id) {
        if (!isValidId(id)) throw new IllegalRecordId(id);
        return id;
    }

    /**
     * IDs starting with ":" are reserved; for example ":x" is reserved and "x" is not. Null is
     * never reserved.
     */
    static boolean isReservedId(String id) {
        return id != null && id.startsWith(":");
    }

    /**
     * Rejects only reserved IDs; any other validity is checked elsewhere.
     */
    static void checkWriteId(String id) {
        if (isReservedId(id)) throw new IllegalRecordId(id);
    }

    // helper method for write-protection

    @Override
    void checkBeforeWrite() {
        // The table check runs first, so its error is reported before the reserved-ID error when
        // both apply.
        mTable.checkBeforeWrite();
        if (isReservedId(mId)) throw new IllegalRecordId(mId);
    }

    // ========================================================================
    // equality and string representations
    // ========================================================================

    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        if (this == object) {
            return true;
        } else if (!(object instanceof DbxRecord)) {
            return false;
        } else {
            DbxRecord other = (DbxRecord)object;
            // Identity is the table plus the ID only. Two objects with different native handles
            // for the same record compare equal, whatever their field values.
            return mTable.equals(other.mTable) && mId.equals(other.mId);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same two parts as equals so that equal records hash alike: 31 * (31 +
        // tableHash) + idHash.
        return prime * (prime + mTable.hashCode()) + mId.hashCode();
    }

    @Override
    public String toString() {
        // A deleted record is shown without calling fieldMap, so no field read is made on it.
        if (isDeleted()) {
            return "<DbxRecord " + getId() + ": [deleted]>";
        } else {
            return "<DbxRecord " + getId() + ": " + fieldMap().toString() + ">";
        }
    }

    // ========================================================================
    // represent values as Java types
    // ========================================================================

    /**
     * {@inheritDoc}
     *
     * @param field the name of the field.
     * @return The requested value.
     * @throws DbxFields.FieldNotFound if the field doesn't exist in the record.
     * @throws DbxFields.WrongValueType if the field's value is not of the asked for type.
     */
    public boolean getBoolean(String field) {
        DbxValue value = getValue(field);
        // An absent field comes back as null and is reported as FieldNotFound. A value of another
        // type is left to the as* call to reject. The getters below follow the same pattern.
        if (value == null) throw new FieldNotFound(field);
        return value.asBoolean();
    }

    /**
     * {@inheritDoc}
     *
     * @param field the name of the field.
     * @return The requested value.
     * @throws DbxFields.FieldNotFound if the field doesn't exist in the record.
     * @throws DbxFields.WrongValueType if the field's value is not of the asked for type.
     */
    public long getLong(String field) {
        DbxValue value = getValue(field);
        if (value == null) throw new FieldNotFound(field);
        return value.asLong();
    }

    /**
     * {@inheritDoc}
     *
     * @param field the name of the field.
     * @return The requested value.
     * @throws DbxFields.FieldNotFound if the field doesn't exist in the record.
     * @throws DbxFields.WrongValueType if the field's value is not of the asked for type.
     */
    public double getDouble(String field) {
        DbxValue value = getValue(field);
        if (value == null) throw new FieldNotFound(field);
        return value.asDouble();
    }

    /**
     * {@inheritDoc}
     *
     * @param field the name of the field.
     * @return The requested value.
     * @throws DbxFields.FieldNotFound if the field doesn't exist in the record.
     * @throws DbxFields.WrongValueType if the field's value is not of the asked for type.
     */
    public String getString(String field) {
        DbxValue value = getValue(field);
        if (value == null) throw new FieldNotFound(field);
        return value.asString();
    }

    /**
     * {@inheritDoc}
     *
     * @param field the name of the field.
     * @return The requested value.
     * @throws DbxFields.FieldNotFound if the field doesn't exist in the record.
     * @throws DbxFields.WrongValueType if the field's value is not of the asked for type.
     */
    public byte[] getBytes(String field) {
        DbxValue value = getValue(field);
        if (value == null) throw new FieldNotFound(field);
        return value.asBytes();
    }

    /**
     * {@inheritDoc}
     *
     * @param field the name of the field.
     * @return The requested value.
     * @throws DbxFields.FieldNotFound if the field doesn't exist in the record.
     * @throws DbxFields.WrongValueType if the field's value is not of the asked for type.
     */
    public Date getDate(String field) {
        DbxValue value = getValue(field);
        if (value == null) throw new FieldNotFound(field);
        return value.asDate();
    }

    /**
     * {@inheritDoc}
     *
     * @param field the name of the field.
     * @return The list.
     * @throws DbxFields.FieldNotFound if the field doesn't exist in the record.
     * @throws DbxFields.WrongValueType if the field's value is not a List.
     */
    public DbxList getList(String field) {
        // Only the type is checked here. The returned list reads and writes through the record
        // field on every call and does not copy the list into Java.
        ValueType ftype = getFieldType(field);
        if (ftype == null) throw new FieldNotFound(field);
        if (ftype != ValueType.LIST) throw new WrongValueType(ValueType.LIST);
        return new DbxList(new RecordListOps(this, field));
    }

    /**
     * {@inheritDoc}
     *
     * @param field the name of the field.
     * @return The list.
     */
    public DbxList getOrCreateList(String field) {
        // The write checks run before the native list is created. As in getList, the returned list
        // is backed by the record field.
        checkBeforeWrite(field);
        nativeListCreate(mNativeHandle, field);
        return new DbxList(new RecordListOps(this, field));
    }

    @Override
    synchronized DbxValue getValue(String field) {
        // The field name is validated before it reaches native code.
        return nativeGetField(mNativeHandle, checkFieldName(field));
    }

    // ========================================================================
    // inspect and manipulate fields
    // ========================================================================

    /**
     * Checks if the record has a field with the given name.
     *
     * @param field the name of the field.
     * @return True if the record has the field.
     */
    public boolean hasField(String field) {
        return nativeHasField(mNativeHandle, checkFieldName(field));
    }

    /**
     * Gets the type of the field's value or null if the field does not exist.
     *
     * @param field name of the field
     * @return Type of the field's value or null.
     */
    public ValueType getFieldType(String field) {
        // A missing field comes back as native code 0, so this returns null rather than throwing.
        return fromNativeValueType(nativeGetFieldType(mNativeHandle, checkFieldName(field)));
    }

    /**
     * Sets the given field to true or false. If the field does not exist in the record, it will
     * be added.
     *
     * This method is just a convenience for calling {@link #set(String, DbxValue)} with
     * {@link DbxValue#create(boolean)}
     *
     * @param field the name of the field.
     * @param value A boolean value.
     */
    public DbxRecord set(String field, boolean value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Sets the given field to a long value. If the field does not exist in the record, it will
     * be added.
     *
     * This method is just a convenience for calling {@link #set(String, DbxValue)} with
     * {@link DbxValue#create(long)}
     *
     * @param field the name of the field.
     * @param value A long value.
     */
    public DbxRecord set(String field, long value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Sets the given field to a double value. If the field does not exist in the record, it will
     * be added.
     *
     * This method is just a convenience for calling {@link #set(String, DbxValue)} with
     * {@link DbxValue#create(double)}
     *
     * @param field the name of the field.
     * @param value A double value.
     */
    public DbxRecord set(String field, double value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Sets the given field to a string value. If the field does not exist in the record, it will
     * be added.
     *
     * This method is just a convenience for calling {@link #set(String, DbxValue)} with
     * {@link DbxValue#create(String)}
     *
     * @param field the name of the field.
     * @param value A string value.
     */
    public DbxRecord set(String field, String value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Sets the given field to a byte array value (`byte[]`). If the field does not exist in
     * the record, it will be added.
     *
     * This method is just a convenience for calling {@link #set(String, DbxValue)} with
     * {@link DbxValue#create(byte[])}
     *
     * @param field the name of the field.
     * @param value A byte array value.
     */
    public DbxRecord set(String field, byte[] value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Sets the given field to a unix timestamp value (represented by {@link Date}). If the
     * field does not exist in the record, it will be added.
     *
     * This method is just a convenience for calling {@link #set(String, DbxValue)} with
     * {@link DbxValue#create(Date)}
     *
     * @param field the name of the field.
     * @param value A unix timestamp.
     */
    public DbxRecord set(String field, Date value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Sets the given field to a list of other values. If the field does not exist in the record,
     * it will be added.
     *
     * This method is just a convenience for calling {@link #set(String, DbxValue)} with a
     * list obtained via {@link DbxList#toList()} and wrapped in {@link DbxValue#create(List)}.
     *
     * @param field the name of the field.
     * @param value A list of other values.
     */
    public DbxRecord set(String field, DbxList value) {
        // The stored value comes from value.toList() at the time of the call. A null DbxList fails
        // here with a NullPointerException.
        return set(field, DbxValue.create(value.toList()));
    }

    @Override
    DbxRecord set(String field, DbxValue value) {
        // The write checks and name validation come before the native value is created, so a
        // rejected write allocates nothing.
        checkBeforeWrite(field);
        String checkedField = checkFieldName(field);
        String[] keys = new String[]{checkedField};
        long[] values = new long[1];
        // A null DbxValue is sent as handle 0. deleteField relies on this to remove the field.
        values[0] = value != null ? value.getNativeValue() : 0;
        try {
            nativeUpdate(mNativeHandle, keys, values);
        } finally {
            // Freed in finally whether or not the update throws. This method keeps ownership of
            // the native value across nativeUpdate.
            NativeValue.nativeFreeValue(values[0]);
        }
        return this;
    }

    /**
     * Adds the fields of another object (which may be a record), overriding values of same-named
     * fields in this record.
     */
    public DbxRecord setAll(DbxFields fields) {
        // The other object's fields are read into a map before any write begins.
        return setAll(fields.fieldMap());
    }

    /**
     * Adds the entries of a Java map with the correct key-value types.
     */
    @SuppressWarnings("rawtypes")
    DbxRecord setAll(Map map) {
        // All keys are checked before any native value is allocated. keys[i] and values[i] form
        // one pair and are filled together.
        checkBeforeWrite(map.keySet());
        long[] values = new long[map.size()];
        String[] keys = new String[map.size()];
        try {
            NativeValue.fillFieldMap(keys, values, map);
            nativeUpdate(mNativeHandle, keys, values);
        } finally {
            // Also runs if fillFieldMap fails partway. Slots not yet filled still hold 0 from
            // array initialization.
            NativeValue.freeNativeValues(values);
        }
        return this;
    }

    /**
     * Removes a field by name.
     */
    public DbxRecord deleteField(String field) {
        set(field, (DbxValue) null);
        return this;
    }

    /**
     * Gets all field names in the record as a set of strings.
     */
    public synchronized Set fieldNames() {
        // A new set is filled through the addStringToSet callback, so changing it does not change
        // the record.
        Set result = new HashSet();
        nativeGetFieldNames(mNativeHandle, result);
        return result;
    }

    // ========================================================================
    // get entire records as Java maps
    // ========================================================================

    @SuppressWarnings("unchecked")
    synchronized Map<String, DbxValue> fieldMap() {
        // A new map is filled through the addValueToMap callback. It is a snapshot and does not
        // track later writes to the record.
        Map<String, DbxValue> map = new HashMap<String, DbxValue>();
        nativeGetFields(mNativeHandle, map);
        return map;
    }

    // ========================================================================
    // list operations on a record field
    // ========================================================================

    static class RecordListOps implements DbxList.ListOps {
        /**
         * List operations on one named field of a record. Every call goes to native code and
         * nothing is cached. Holding the record keeps its handle alive.
         */
        final DbxRecord record;
        private final String mName;

        public RecordListOps(DbxRecord record, String name) {
            this.record = record;
            this.mName = name;
        }

        @Override
        public List toList() {
            DbxValue value = nativeGetField(record.mNativeHandle, mName);
            // An absent field reads as an empty list instead of throwing.
            return value == null ? Collections.emptyList() : value.asList();
        }

        @Override
        public int listSize() {
            return nativeListSize(record.mNativeHandle, mName);
        }

        @Override
        public void listClear() {
            record.checkBeforeWrite(mName);
            String[] keys = new String[]{mName};
            // Clearing writes a single empty list value rather than deleting elements one by one,
            // so the field remains a list.
            long[] values = new long[]{ DbxListValue.EMPTY.getNativeValue() };
            try {
                nativeUpdate(record.mNativeHandle, keys, values);
            } finally {
                NativeValue.nativeFreeValue(values[0]);
            }
        }

        @Override
        public DbxAtom listGet(int index) {
            return nativeListGet(record.mNativeHandle, mName, index);
        }

        @Override
        public void listAppend(DbxAtom atom) {
            record.checkBeforeWrite(mName);
            // The native atom is created only after the write check passes and is freed in finally
            // even if the native call throws. listInsert and listPut follow the same pattern.
            long nativeAtom = atom.getNativeAtom();
            try {
                nativeListAppend(record.mNativeHandle, mName, nativeAtom);
            } finally {
                NativeValue.nativeFreeAtom(nativeAtom);
            }
        }

        @Override
        public void listInsert(int index, DbxAtom atom) {
            record.checkBeforeWrite(mName);
            long nativeAtom = atom.getNativeAtom();
            try {
                nativeListInsert(record.mNativeHandle, mName, index, nativeAtom);
            } finally {
                NativeValue.nativeFreeAtom(nativeAtom);
            }
        }

        @Override
        public void listPut(int index, DbxAtom atom) {
            record.checkBeforeWrite(mName);
            long nativeAtom = atom.getNativeAtom();
            try {
                nativeListPut(record.mNativeHandle, mName, index, nativeAtom);
            } finally {
                NativeValue.nativeFreeAtom(nativeAtom);
            }
        }

        @Override
        public void listDelete(int index) {
            record.checkBeforeWrite(mName);
            nativeListDelete(record.mNativeHandle, mName, index);
        }

        @Override
        public void listMove(int index, int dest) {
            record.checkBeforeWrite(mName);
            nativeListMove(record.mNativeHandle, mName, index, dest);
        }
    }

    // ========================================================================
    // functions called to build Java objects in native code
    // ========================================================================

    /**
     * Called from native code.
     */
    @SuppressWarnings("unused")
    private static DbxValue createValue(DbxAtom[] atoms) {
        // A null array becomes an empty list value, never null.
        return (atoms == null) ?
                DbxValue.create(new ArrayList<DbxAtom>()) : DbxValue.create(Arrays.asList(atoms));
    }

    /**
     * Called from native code.
     */
    @SuppressWarnings("unused")
    private static DbxAtom createAtom(boolean value) {
        return DbxAtom.create(value);
    }

    /**
     * Called from native code.
     */
    @SuppressWarnings("unused")
    private static DbxAtom createAtom(long value) {
        return DbxAtom.create(value);
    }

    /**
     * Called from native code.
     */
    @SuppressWarnings("unused")
    private static DbxAtom createAtomTimestamp(long value) {
    	// Timestamps need a separate name because createAtom(long) already builds an integer atom,
    	// and native code looks up these callbacks by name and signature.
    	return new DbxDateValue(value);
    }

    /**
     * Called from native code.
     */
    @SuppressWarnings("unused")
    private static DbxAtom createAtom(double value) {
        return DbxAtom.create(value);
    }

    /**
     * Called from native code.
     */
    @SuppressWarnings("unused")
    private static DbxAtom createAtom(String value) {
        return DbxAtom.create(value);
    }

    /**
     * Called from native code.
     */
    @SuppressWarnings("unused")
    private static DbxAtom createAtom(byte[] value) {
        return DbxAtom.create(value);
    }

    /**
     * Called from native code.
     */
    @SuppressWarnings({ "unused", "unchecked", "rawtypes" })
    private static void addValueToMap(Map map, String str, DbxValue value) {
        // Callback used to fill the map passed to nativeGetFields.
        map.put(str, value);
    }

    /**
     * Called from native code.
     */
    @SuppressWarnings({ "unused", "unchecked", "rawtypes" })
    private static void addStringToSet(Set set, String str) {
        // Callback used to fill the set passed to nativeGetFieldNames.
        set.add(str);
    }

    // ========================================================================
    // functions implemented in native code
    // ========================================================================

    private static native void nativeClassInit();

    private static native void nativeFree(long nativeHandle);

    private static native String nativeGetId(long nativeHandle);

    private static native boolean nativeIsDeleted(long nativeHandle);

    private static native void nativeDeleteRecord(long nativeHandle);

    static native boolean nativeIsValidFieldName(String fieldName);

    private static native boolean nativeIsValidId(String id);

    /**
     * keys and values are parallel arrays of equal length. A value of 0 stands for a null
     * DbxValue.
     */
    static native void nativeUpdate(long nativeHandle, String[] keys, long[] values);

    static native boolean nativeHasField(long nativeHandle, String name);

    /** Retrieves value native type or 0 if field isn't present */
    static native int nativeGetFieldType(long nativeHandle, String key);

    static native void nativeGetFields(long nativeHandle, @SuppressWarnings("rawtypes") Map map);

    static native void nativeGetFieldNames(long nativeHandle, Set<String> fieldNames);

    static native DbxValue nativeGetField(long nativeHandle, String key);

    static native int nativeListSize(long nativeHandle, String key);

    static native DbxAtom nativeListGet(long nativeHandle, String key, int index);

    static native void nativeListAppend(long nativeHandle, String key, long atom);

    static native void nativeListInsert(long nativeHandle, String key, int index, long atom);

    static native void nativeListPut(long nativeHandle, String key, int index, long atom);

    static native void nativeListDelete(long nativeHandle, String key, int index);

    static native void nativeListMove(long nativeHandle, String key, int from, int to);

    static native void nativeListCreate(long nativeHandle, String key);

    // ========================================================================
    // load native code
    // ========================================================================

    static {
        // Runs once at class initialization. The library must be loaded before nativeClassInit and
        // before any other native method here is called.
        NativeLib.ensureLoaded();
        nativeClassInit();
    }

}
