package com.dropbox.sync.android;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Represents a set of {@link DbxRecord} fields.
 * </p>
 *
 * <p>
 * This class provides a mapping from field names to field values, where each value
 * is one of the known supported <em>value types</em>.
 * </p>
 *
 * <h3>Known field types</h3>
 *
 * Field value types are defined in the {@link DbxFields.ValueType} enumeration.  Examples
 * include boolean, a 64-bit integer, floating point, or string values.
 *
 * <h3>List values</h3>
 *
 * List fields are accessed through a {@link DbxList} view returned by {@link #getList} or
 * {@link #getOrCreateList}.
 */
public class DbxFields {

    /*
     * Note on thread safety:
     *
     * - Before synchronizing, each writing method must call checkBeforeWrite().
     * - When synchronizing, you must synchronize on 'this'.
     */

    private final Map mMemFields;

    /**
     * Construct a DbxFields using the given subclass initializer.
     */
    @SuppressWarnings("unused")
    DbxFields(DbxFields.SubclassInit subclassInit) {
        // Only NO_MEM_FIELDS is accepted, and it leaves mMemFields null. Every base method that
        // reads the map would then throw NullPointerException, so a subclass using this
        // constructor has to provide its own storage behaviour.
        if (!subclassInit.equals(DbxFields.SubclassInit.NO_MEM_FIELDS)) {
            throw new IllegalArgumentException("Unknown DbxFields init value: " + subclassInit);
        }
        mMemFields = null;
    }

    /**
     * Create a new, empty set of fields.
     */
    public DbxFields() {
        mMemFields = new HashMap();
    }

    /**
     * Copy a DbxFields object.
     */
    public DbxFields(DbxFields fields) {
        // Goes through fieldMap() rather than the other object's map field. The new map holds the
        // same DbxValue objects as the source; the values themselves are not copied.
        mMemFields = new HashMap(fields.fieldMap());
    }

    /**
     * Return whether the field exists.
     *
     * @return {@code true} if the field exists, otherwise {@code false}.
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public boolean hasField(String field) {
        // A missing field gives false here. An invalid name throws instead of returning false.
        return getValue(field) != null;
    }

    /**
     * Get the value type of a named field.
     *
     * @return the type of the value stored in the field, or {@code null} if the field doesn't
     *         exist.
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public DbxFields.ValueType getFieldType(String field) {
        DbxValue value = getValue(field);
        return value == null ? null : value.valueType;
    }

    /**
     * Get a boolean field.
     *
     * @throws DbxFields.FieldNotFound
     *             if the field doesn't exist
     * @throws DbxFields.WrongValueType
     *             if the field is not a boolean
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public boolean getBoolean(String field) {
        DbxValue value = getValue(field);
        if (value == null) {
            throw new DbxFields.FieldNotFound(field);
        }
        return value.asBoolean();
    }

    /**
     * Get a 64-bit signed integer field.
     *
     * @throws DbxFields.FieldNotFound
     *             if the field doesn't exist
     * @throws DbxFields.WrongValueType
     *             if the field is not an integer
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public long getLong(String field) {
        DbxValue value = getValue(field);
        if (value == null) {
            throw new DbxFields.FieldNotFound(field);
        }
        return value.asLong();
    }

    /**
     * Get a floating point (double precision) field.
     *
     * @throws DbxFields.FieldNotFound
     *             if the field doesn't exist
     * @throws DbxFields.WrongValueType
     *             if the field is not a double
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public double getDouble(String field) {
        DbxValue value = getValue(field);
        if (value == null) {
            throw new DbxFields.FieldNotFound(field);
        }
        return value.asDouble();
    }

    /**
     * Get a string field.
     *
     * @throws DbxFields.FieldNotFound
     *             if the field doesn't exist
     * @throws DbxFields.WrongValueType
     *             if the field is not a string
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public String getString(String field) {
        DbxValue value = getValue(field);
        if (value == null) {
            throw new DbxFields.FieldNotFound(field);
        }
        return value.asString();
    }

    /**
     * Get a byte array field.
     *
     * @throws DbxFields.FieldNotFound
     *             if the field doesn't exist
     * @throws DbxFields.WrongValueType
     *             if the field is not a byte array
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public byte[] getBytes(String field) {
        DbxValue value = getValue(field);
        if (value == null) {
            throw new DbxFields.FieldNotFound(field);
        }
        return value.asBytes();
    }

    /**
     * Get a date field.
     *
     * @throws DbxFields.FieldNotFound
     *             if the field doesn't exist
     * @throws DbxFields.WrongValueType
     *             if the field is not a date
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public Date getDate(String field) {
        DbxValue value = getValue(field);
        if (value == null) {
            throw new DbxFields.FieldNotFound(field);
        }
        return value.asDate();
    }

    /**
     * Get a list field.
     */
    public synchronized DbxList getList(String field) {
        // The name is validated before lookup, so an invalid name throws IllegalFieldName rather
        // than FieldNotFound.
        DbxValue value = (DbxValue) mMemFields.get(checkFieldName(field));
        if (value == null) {
            throw new DbxFields.FieldNotFound(field);
        }
        if (value.valueType() != DbxFields.ValueType.LIST) {
            throw new DbxFields.WrongValueType(DbxFields.ValueType.LIST);
        }

        // The view keeps only this object and the field name and re-reads the field on each call.
        // Writes through it replace the stored value here.
        return new DbxList(new DbxFields.MemFieldListOps(this, field));
    }

    /**
     * Gets a {@link DbxList} field, or a list view of the field if it doesn't exist yet.
     */
    public synchronized DbxList getOrCreateList(String field) {
        // The write check runs even though nothing is stored yet. A read-only subclass or a ':'
        // name therefore fails here, not on the first list edit.
        checkBeforeWrite(field);
        DbxValue value = (DbxValue) mMemFields.get(checkFieldName(field));
        if (value != null && value.valueType() != DbxFields.ValueType.LIST) {
            throw new DbxFields.WrongValueType(DbxFields.ValueType.LIST);
        }

        // A missing field stays missing. The first append or insert through the view creates it.
        return new DbxList(new DbxFields.MemFieldListOps(this, field));
    }

    /**
     * Get a {@link DbxValue} field.
     *
     * If the field does not exist, {@code null} is returned.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     * @hide internal-only
     */
    synchronized DbxValue getValue(String field) {
        // Returns null for an absent field; callers use that to mean "not found".
        return (DbxValue) mMemFields.get(checkFieldName(field));
    }

    /**
     * Set a boolean field.
     *
     * Returns this for easy chaining.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public DbxFields set(String field, boolean value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Set a 64-bit signed integer field.
     *
     * Returns this for easy chaining.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public DbxFields set(String field, long value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Set a floating point (double precision) field.
     *
     * Returns this for easy chaining.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public DbxFields set(String field, double value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Set a string field.
     *
     * Returns this for easy chaining.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public DbxFields set(String field, String value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Set a byte array field.
     *
     * Returns this for easy chaining.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public DbxFields set(String field, byte[] value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Set a date field.
     *
     * Returns this for easy chaining.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     */
    public DbxFields set(String field, Date value) {
        return set(field, DbxValue.create(value));
    }

    /**
     * Set a list field.
     *
     * <p>
     * This method makes a <strong>copy of the list</strong> when storing it in the field. Setting
     * a list in a single field will not make the list's values appear in any other field, even if
     * the list has been previously assigned to another field.
     * </p>
     *
     * Returns this for easy chaining.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     * @throws NullPointerException
     *             if the list is {@code null}
     */
    public DbxFields set(String field, DbxList list) {
        // Stores toList(), which detaches the field from the passed list. A null list throws
        // before anything is written.
        return set(field, DbxValue.create(list.toList()));
    }

    /**
     * Set a field to a value, or remove the field if the value is {@code null}.
     *
     * @return this for easy chaining.
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     * @hide internal-only
     */
    synchronized DbxFields set(String field, DbxValue value) {
        // The policy hook and the reserved-name check run before the name is validated. For a null
        // name, isReservedFieldName gives false and checkFieldName then throws
        // NullPointerException.
        checkBeforeWrite(field);
        // A null value removes the field; deleteField relies on this.
        if (value != null) {
            mMemFields.put(checkFieldName(field), value);
        } else {
            mMemFields.remove(checkFieldName(field));
        }
        return this;
    }

    /**
     * Set all fields of the given fields object in this one.
     */
    public DbxFields setAll(DbxFields fields) {
        // fieldMap() returns a snapshot, so passing this object itself cannot disturb the
        // iteration.
        return setAll(fields.fieldMap());
    }

    /**
     * Set a collection of fields.
     *
     * @hide internal-only
     */
    synchronized DbxFields setAll(Map fields) {
        // Each entry goes through set() with its own checks. If one entry throws, the entries
        // before it stay applied. Null values delete fields.
        for (Map.Entry entry : (Set<Map.Entry>) fields.entrySet()) {
            set((String) entry.getKey(), (DbxValue) entry.getValue());
        }
        return this;
    }

    /**
     * Not synchronized itself; the lock is taken inside set().
     */
    public DbxFields deleteField(String field) {
        set(field, (DbxValue) null);
        return this;
    }

    /**
     * Returns a new set containing all the fields.
     */
    public synchronized Set fieldNames() {
        // A copy, so callers can iterate it while other threads modify the fields.
        return new HashSet<String>(mMemFields.keySet());
    }

    /**
     * Returns a map from field names to field values.
     *
     * This does not copy the underlying values, so be careful when dealing with list values.
     *
     * @hide internal-only
     */
    synchronized Map fieldMap() {
        // The map is new, but the values are shared with this object.
        return new HashMap(mMemFields);
    }

    /**
     * Compares this field to another field for equality. Two fields are equal iff they have the
     * same set of field names and corresponding values.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!getClass().equals(o.getClass())) {
            // Classes must match exactly, so a subclass instance never equals a plain DbxFields
            // holding the same fields.
            return false;
        }
        // No lock is held here; each fieldMap() takes its own object's lock in turn, so two
        // objects compared both ways at once cannot deadlock.
        return fieldMap().equals(((DbxFields) o).fieldMap());
    }

    @Override
    public synchronized int hashCode() {
        return mMemFields.hashCode();
    }

    @Override
    public synchronized String toString() {
        return mMemFields.toString();
    }

    /**
     * Determines whether a field name is valid.
     *
     * @return {@code true} if the field name is valid, otherwise {@code false}.
     * @throws NullPointerException
     *             if {@code fieldName} is {@code null}.
     */
    public static boolean isValidFieldName(String fieldName) {
        // Null is rejected here, before it reaches the native check.
        if (fieldName == null) {
            throw new NullPointerException("Field name can't be null.");
        }
        // Which names are valid is decided entirely by the native call.
        return DbxRecord.nativeIsValidFieldName(fieldName);
    }

    /**
     * Check a field name and raise an error if it is invalid.
     * @throws DbxFields.IllegalFieldName
     *             if the field name is invalid
     * @hide internal-only
     */
    static String checkFieldName(String fieldName) {
        // Returns the name unchanged so callers can validate inline, as in
        // mMemFields.get(checkFieldName(field)).
        if (!isValidFieldName(fieldName)) {
            throw new DbxFields.IllegalFieldName(fieldName);
        }
        return fieldName;
    }

    /**
     * Returns true if and only if the field name is reserved for use by the implementation.
     *
     * @hide internal-only
     */
    static boolean isReservedFieldName(String fieldName) {
        // Names starting with ':' are reserved. Null counts as not reserved, so it falls through
        // to the later name checks.
        return fieldName != null && fieldName.startsWith(":");
    }

    /**
     * Check a field name for writing and raise an error if the user isn't
     * allowed write to this field.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is not writable
     * @hide internal-only
     */
    static void checkWriteFieldName(String fieldName) {
        // Only write paths call this; reads of reserved names are not blocked here.
        if (isReservedFieldName(fieldName)) {
            throw new DbxFields.IllegalFieldName(fieldName);
        }
    }

    /**
     * Check field names for writing and raise an error if the user isn't
     * allowed write to any of these fields.
     *
     * @throws DbxFields.IllegalFieldName
     *             if any field name is not writable
     * @hide internal-only
     */
    static void checkWriteFieldNames(Iterable fieldNames) {
        // Stops at the first reserved name; no later name is checked.
        for (String fieldName : (Iterable<String>) fieldNames) {
            checkWriteFieldName(fieldName);
        }
    }

    /**
     * This function is called before any write operation. This is an
     * extension point that derived classes may use to add a layer of
     * policy to their implementation (for example, a read-only DbxFields
     * implementation may use this method to throw an exception when any write
     * operation is attempted).
     *
     * @hide subclassing-only
     */
    void checkBeforeWrite() {}

    /**
     * This function is called before a DbxFields takes any user visible action
     * that performs a write operation on a field.
     *
     * @throws DbxFields.IllegalFieldName
     *             if the field name is not writable
     * @hide subclassing-only
     */
    void checkBeforeWrite(String fieldName) {
        // The subclass policy hook runs before the reserved-name check, so a read-only subclass
        // rejects the write first.
        checkBeforeWrite();
        checkWriteFieldName(fieldName);
    }

    /**
     * This function is called before a DbxFields takes any user visible action
     * that performs a write operation on a group of fields.
     *
     * @throws DbxFields.IllegalFieldName
     *             if any field name is not writable
     * @hide subclassing-only
     */
    void checkBeforeWrite(Iterable fieldNames) {
        checkBeforeWrite();
        // Same order as the single-name variant: policy hook first, then each name.
        checkWriteFieldNames(fieldNames);
    }

/**
 * The different types of atomic values (all but {@link DbxList}.)
 */
public enum AtomType {
    /**
     * Boolean value.
     */
    BOOLEAN,

    /**
     * 64-bit integer value.
     */
    LONG,

    /**
     * Floating point (double precision) value.
     */
    DOUBLE,

    /**
     * String value.
     */
    STRING,

    /**
     * Byte array value.
     */
    BYTES,

    /**
     * Date value.
     */
    DATE,
}

/**
 * Thrown when a field is not found or doesn't exist.
 */
public static class FieldNotFound extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    FieldNotFound(String field) {
        // This extends IllegalArgumentException, so handlers for that type also catch missing
        // fields.
        super("Field '" + field + "' not found.");
    }
}

/**
 * Thrown when a field name is invalid.
 */
public static class IllegalFieldName extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    IllegalFieldName(String fieldName) {
        // The message embeds the name exactly as given, which may print as null.
        super("Illegal field name '" + fieldName + "'.");
    }
}

/**
 * ListOps implementation for in-memory lists stored in fields. Each write
 * replaces the field with a modified copy of the list.
 */
static class MemFieldListOps implements DbxList.ListOps {
    private final String mName;
    final DbxFields owner;

    MemFieldListOps(DbxFields owner, String name) {
        this.owner = owner;
        // The name is validated once here. An invalid name fails when the view is built, not on
        // first use.
        this.mName = DbxFields.checkFieldName(name);
    }

    @Override
    public List toList() {
        synchronized (owner) {
            // Both lookups run under the owner's lock, so the field cannot disappear between them.
            // An absent field reads as an empty list.
            return owner.getValue(mName) == null
                    ? (List) Collections.emptyList() : owner.getValue(mName).asList();
        }
    }

    @Override
    public int listSize() {
        synchronized (owner) {
            DbxValue value = owner.getValue(mName);
            return value == null ? 0 : value.asList().size();
        }
    }

    @Override
    public void listClear() {
        // This check also runs again inside owner.set(). Clearing stores an empty LIST rather than
        // removing the field.
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            owner.set(mName, DbxListValue.EMPTY);
        }
    }

    @Override
    public DbxAtom listGet(int index) {
        synchronized (owner) {
            DbxValue value = owner.getValue(mName);
            // A missing field acts as an empty list, so every index is out of range.
            if (value == null) {
                throw new IndexOutOfBoundsException();
            }
            return (DbxAtom) value.asList().get(index);
        }
    }

    @Override
    public void listAppend(DbxAtom value) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            DbxValue oldFieldVal = owner.getValue(mName);
            if (oldFieldVal == null) {
                owner.set(mName, DbxValue.create(Collections.singletonList(value)));
            } else {
                // The stored list is never mutated. Edits build a copy and store it, leaving
                // earlier snapshots from fieldMap() unchanged.
                List list = new ArrayList(oldFieldVal.asList());
                list.add(value);
                owner.set(mName, DbxValue.create(list));
            }
        }
    }

    @Override
    public void listInsert(int index, DbxAtom value) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            DbxValue oldFieldVal = owner.getValue(mName);
            if (oldFieldVal == null) {
                // On a missing field only index 0 is valid, which creates a one-element list.
                if (index != 0) {
                    throw new IndexOutOfBoundsException();
                }
                owner.set(mName, DbxValue.create(Collections.singletonList(value)));
            } else {
                List list = new LinkedList(oldFieldVal.asList());
                list.add(index, value);
                owner.set(mName, DbxValue.create(list));
            }
        }
    }

    @Override
    public void listPut(int index, DbxAtom value) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            if (owner.getValue(mName) == null) {
                throw new IndexOutOfBoundsException();
            }
            List list = new ArrayList(owner.getValue(mName).asList());
            list.set(index, value);
            owner.set(mName, DbxValue.create(list));
        }
    }

    @Override
    public void listDelete(int index) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            if (owner.getValue(mName) == null) {
                throw new IndexOutOfBoundsException();
            }
            List list = new LinkedList(owner.getValue(mName).asList());
            list.remove(index);
            owner.set(mName, DbxValue.create(list));
        }
    }

    @Override
    public void listMove(int from, int to) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            if (owner.getValue(mName) == null) {
                throw new IndexOutOfBoundsException();
            }
            // Equal indices leave the field untouched, so no write is stored.
            if (from == to) {
                return;
            }
            List list = new LinkedList(owner.getValue(mName).asList());
            // Example: from=1, to=3 on [a,b,c,d] saves b, shifts to [a,c,d,d], then sets index 3,
            // giving [a,c,d,b]. A bad 'from' throws in get() before anything is stored.
            int delta = from < to ? 1 : -1;
            DbxAtom moved = (DbxAtom) list.get(from);
            // Shift the elements between the two positions by one towards 'from'.
            for (int i = from; i != to; i += delta) {
                list.set(i, list.get(i + delta));
            }
            list.set(to, moved);
            owner.set(mName, DbxValue.create(list));
        }
    }
}

/**
 * Initializer for {@link DbxFields} subclasses.
 */
enum SubclassInit {
    /**
     * The subclass doesn't use the in-memory field map.
     */
    NO_MEM_FIELDS,
}

/**
 * The different types of value a field can contain, including {@link DbxFields.AtomType} values
 * as well as {@link #LIST}.
 */
public enum ValueType {
    /**
     * Boolean value.
     */
    BOOLEAN,

    /**
     * 64-bit integer value.
     */
    LONG,

    /**
     * Floating point (double precision) value.
     */
    DOUBLE,

    /**
     * String value.
     */
    STRING,

    /**
     * Byte array value.
     */
    BYTES,

    /**
     * Date value.
     */
    DATE,

    /**
     * An ordered list of values.
     */
    LIST,
}

/**
 * Thrown when accessing a DbxFields field of the wrong value type.
 */
public static class WrongValueType extends ClassCastException {
    private static final long serialVersionUID = 1L;

    /**
     * @hide
     */
    WrongValueType(DbxFields.ValueType type) {
        super("Field value does not have type '" + type + "'.");
    }

    /**
     * @hide
     */
    WrongValueType(String message, NativeException nativeException) {
        // The native exception is kept as the cause. Callers can catch this as a
        // ClassCastException, since that is its base type.
        super("Field value does not have type.  " + message);
        initCause(nativeException);
    }
}
}
