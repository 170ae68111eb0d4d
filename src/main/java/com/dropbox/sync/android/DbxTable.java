/*
 * Wraps one native table handle belonging to a DbxDatastore and exposes record lookup, insertion,
 * get-or-insert and field-match queries on it. The insert and getOrInsert paths first run
 * checkBeforeWrite, which rejects reserved table IDs, reserved record IDs and reserved field names
 * before any native call. Field maps are turned into parallel arrays of names and native value
 * handles by NativeValue.fillFieldMap, passed to native code, then freed in a finally block
 * whatever the outcome. Each record handle that native code returns is wrapped in a DbxRecord tied
 * to this table, and NativeException is rethrown as DbxException where a native call declares it.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Iterator;

public class DbxTable {

  private final DbxDatastore mDatastore;
  private final String mId;
  /**
   * Owned by this wrapper: finalize passes it to nativeFree.
   */
  private final long mNativeHandle;

  /**
   * A null datastore or ID fails fast with NullPointerException, but the handle is stored as
   * given, so a zero handle is accepted here.
   */
  DbxTable(DbxDatastore datastore, String id, long nativeHandle) {
    if (datastore == null) throw new NullPointerException("Datastore can't be null.");
    mDatastore = datastore;

    if (id == null) throw new NullPointerException("ID can't be null.");
    mId = id;

    mNativeHandle = nativeHandle;
  }

  @Override
  protected void finalize() throws Throwable {
    nativeFree(mNativeHandle);
    super.finalize();
  }

  public DbxDatastore getDatastore() {
    return mDatastore;
  }

  public String getId() {
    return mId;
  }

  /**
   * Registers a conflict rule for one field: the name goes through DbxFields.checkFieldName and
   * the rule is sent as its lowercase native string, so SUM becomes "sum". A null rule is rejected
   * before any native call, and the table ID isn't checked against reserved IDs here.
   */
  public void setResolutionRule(String fieldName, DbxTable.ResolutionRule resolutionRule) {
    if (resolutionRule == null) {
      throw new NullPointerException("Rule name can't be null.");
    }
    nativeSetSimplePattern(mNativeHandle,
        DbxFields.checkFieldName(fieldName),
        resolutionRule.toNativeString());
  }

  public DbxRecord get(String recordId) throws DbxException {
    try {
      // A zero handle means no record with that ID exists, so get returns null instead of
      // throwing.
      long nativeHandle = nativeGet(mNativeHandle, DbxRecord.checkId(recordId));
      return nativeHandle != 0 ? new DbxRecord(this, nativeHandle) : null;
    } catch (NativeException e) {
      throw DbxException.from(e);
    }
  }

  public DbxRecord getOrInsert(String recordId) throws DbxException {
    // Rejects a reserved table or record ID before DbxRecord.checkId validates the ID's form and
    // the native call runs.
    checkBeforeWrite(recordId);
    try {
      return new DbxRecord(this, nativeGetOrInsertEmpty(mNativeHandle,
          DbxRecord.checkId(recordId)));
    } catch (NativeException e) {
      throw DbxException.from(e);
    }
  }

  public DbxRecord getOrInsert(String recordId, DbxFields fields) throws DbxException {
    return getOrInsert(recordId, fields.fieldMap());
  }

  /**
   * Shared core of the DbxFields overload: after the table, record and field-name checks,
   * fillFieldMap pairs fieldNames[i] with nativeHandles[i], both sized from map.size() so each
   * entry has one slot. The finally block frees the value handles whether or not the native call
   * throws.
   */
  DbxRecord getOrInsert(String recordId, Map<String, DbxValue> map) throws DbxException {
    checkBeforeWrite(recordId, map.keySet());

    long[] nativeHandles = new long[map.size()];
    String[] fieldNames = new String[map.size()];
    try {
      NativeValue.fillFieldMap(fieldNames, nativeHandles, map);
      return new DbxRecord(this, nativeGetOrInsert(mNativeHandle,
          DbxRecord.checkId(recordId), fieldNames, nativeHandles));
    } catch (NativeException e) {
      throw DbxException.from(e);
    } finally {
      NativeValue.freeNativeValues(nativeHandles);
    }
  }

  /**
   * Creates a record with no fields; no record ID is supplied, so only the table ID is checked.
   */
  public DbxRecord insert() {
    checkBeforeWrite();
    return new DbxRecord(this, nativeInsertEmpty(mNativeHandle));
  }

  public DbxRecord insert(DbxFields fields) {
    return insert(fields.fieldMap());
  }

  DbxRecord insert(Map<String, DbxValue> map) {
    // Passes null as the record ID because the caller supplies none; the table ID and every field
    // name are still checked.
    checkBeforeWrite(null, map.keySet());

    long[] nativeHandles = new long[map.size()];
    String[] fieldNames = new String[map.size()];
    try {
      NativeValue.fillFieldMap(fieldNames, nativeHandles, map);
      return new DbxRecord(this, nativeInsert(mNativeHandle, fieldNames, nativeHandles));
    } finally {
      NativeValue.freeNativeValues(nativeHandles);
    }
  }

  public DbxTable.QueryResult query() throws DbxException {
    try {
      // Each element is a native record handle; an empty array yields an empty QueryResult, not
      // null.
      long[] nativeHandles = nativeQueryAll(mNativeHandle);
      List<DbxRecord> recordList = new ArrayList<DbxRecord>();
      for (long nativeHandle : nativeHandles) {
        recordList.add(new DbxRecord(this, nativeHandle));
      }
      return new DbxTable.QueryResult(this, recordList);
    } catch (NativeException e) {
      throw DbxException.from(e);
    }
  }

  public DbxTable.QueryResult query(DbxFields queryParams) throws DbxException {
    Map<String, DbxValue> queryMap = queryParams.fieldMap();
    // An empty filter means match everything, so it goes to nativeQueryAll instead of nativeQuery
    // with zero-length arrays.
    return queryMap.isEmpty() ? query() : query(queryMap);
  }

  /**
   * Sends the filter as parallel name and value-handle arrays; no write checks run on this read
   * path.
   */
  DbxTable.QueryResult query(Map<String, DbxValue> queryMap) throws DbxException {
    long[] nativeHandles = new long[queryMap.size()];
    String[] fieldNames = new String[queryMap.size()];
    try {
      NativeValue.fillFieldMap(fieldNames, nativeHandles, queryMap);
      long[] recordHandles = nativeQuery(mNativeHandle, fieldNames, nativeHandles);
      List<DbxRecord> recordList = new ArrayList<DbxRecord>();
      for (long recordHandle : recordHandles) {
        recordList.add(new DbxRecord(this, recordHandle));
      }
      return new DbxTable.QueryResult(this, recordList);
    } catch (NativeException e) {
      throw DbxException.from(e);
    } finally {
      // Only the temporary value handles are freed here; the record handles were wrapped in
      // DbxRecord objects, not freed.
      NativeValue.freeNativeValues(nativeHandles);
    }
  }

  /**
   * Null is rejected with NullPointerException rather than reported as invalid; the validity rule
   * itself is decided in native code.
   */
  public static boolean isValidId(String id) {
    if (id == null) {
      throw new NullPointerException("ID can't be null.");
    }
    return nativeIsValidId(id);
  }

  /**
   * Returns its argument unchanged so it can be used inline; an invalid ID throws IllegalTableId
   * and null throws NullPointerException through isValidId.
   */
  static String checkId(String id) {
    if (!isValidId(id)) {
      throw new DbxTable.IllegalTableId(id);
    }
    return id;
  }

  /**
   * Reserved IDs start with a colon: ":meta" is reserved, "meta" isn't, and null counts as not
   * reserved rather than throwing.
   */
  static boolean isReservedId(String id) {
    return (id != null) && id.startsWith(":");
  }

  /**
   * Refuses only reserved IDs and doesn't check the ID's form, so it complements checkId rather
   * than replacing it.
   */
  static void checkWriteId(String id) {
    if (isReservedId(id)) {
      throw new DbxTable.IllegalTableId(id);
    }
  }

  void checkBeforeWrite() {
    checkWriteId(mId);
  }

  void checkBeforeWrite(String recordId) {
    checkBeforeWrite();
    DbxRecord.checkWriteId(recordId);
  }

  /**
   * Checks run in order table ID, record ID, then every field name, so the first failing level
   * decides which exception is thrown.
   */
  void checkBeforeWrite(String recordId, Iterable<String> fieldNames) {
    checkBeforeWrite(recordId);
    DbxFields.checkWriteFieldNames(fieldNames);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof DbxTable)) {
      return false;
    } else {
      DbxTable that = (DbxTable) o;
      // Equality uses datastore and table ID, not the native handle, so two wrappers made
      // separately for the same table compare equal; hashCode uses the same two fields.
      return this.mDatastore.equals(that.mDatastore) && this.mId.equals(that.mId);
    }
  }

  @Override
  public int hashCode() {
    int result = 1;
    int mult = 31;
    // With datastore hash d and ID hash i this gives 31*(31*1+d)+i = 961+31d+i, in int arithmetic
    // that may wrap.
    result = mult * result + mDatastore.hashCode();
    result = mult * result + mId.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "<DbxTable: " + mId + ">";
  }

  /*
   * Native methods
   */

  static {
    // Loads the native library before any native method of this class can be called.
    NativeLib.ensureLoaded();
  }

  private static native long nativeInsert(long tableHandle,
      String[] fieldNames, long[] fieldHandles);

  private static native long nativeInsertEmpty(long tableHandle);

  private static native long nativeFree(long tableHandle);

  private static native long nativeGet(long tableHandle, String recordId) throws NativeException;

  private static native long nativeGetOrInsert(long tableHandle, String recordId,
      String[] fieldNames, long[] fieldHandles) throws NativeException;

  private static native long nativeGetOrInsertEmpty(long tableHandle, String recordId) throws NativeException;

  private static native boolean nativeIsValidId(String id);

  private static native long[] nativeQuery(long tableHandle,
      String[] fieldNames, long[] fieldHandles) throws NativeException;

  private static native long[] nativeQueryAll(long tableHandle) throws NativeException;

  private static native long nativeSetSimplePattern(long tableHandle,
      String fieldName, String ruleName);

/**
 * Thrown when a table ID is invalid or reserved.
 */
public static class IllegalTableId extends IllegalArgumentException {
  private static final long serialVersionUID = 1L;
    /*package*/ 
  IllegalTableId(String id) { super("Illegal table ID '" + id + "'."); }
}

/**
 * The result of a query.
 */
public static class QueryResult implements Iterable<DbxRecord> {

    /**
     * Back-reference to the table the query ran on; equals and hashCode ignore it.
     */
    final DbxTable table;
    private final List<DbxRecord> mList;

     
    QueryResult(DbxTable table, List<DbxRecord> list) {
        this.table = table;
        this.mList = list;
    }

    /** Returns true if the query had any results, false otherwise. */
    public boolean hasResults() {
        return !mList.isEmpty();
    }

    /** Returns the number of results in this query. */
    public int count() {
        return mList.size();
    }

    public Iterator<DbxRecord> iterator() {
        return mList.iterator();
    }

    /**
     * Returns the list of records in this query result.
     * If {@link #hasResults} is false, the list will be empty.
     */
    public List<DbxRecord> asList() {
        // Returns the same list object the result holds, so changes made through it show up in
        // count, iterator and equals.
        return mList;
    }

    public boolean equals(Object o) {
        if (null == o) {
            return false;
        } else {
            if (this == o)
              return true; 
            // Two results are equal when their record lists are equal in order and content, even
            // if they came from different tables.
            return !(o instanceof DbxTable.QueryResult) 
                ? false 
                : mList.equals(((DbxTable.QueryResult)o).mList);
        }
    }

    public int hashCode() {
        return mList.hashCode();
    }

    public String toString() {
        return mList.toString();
    }
}

/**
 * Each rule carries the lowercase name that setResolutionRule hands to native code.
 */
public enum ResolutionRule {

    REMOTE ("remote"),
    LOCAL ("local"),
    MAX ("max"),
    MIN ("min"),
    SUM("sum");

    private final String mNativeString;

     
    ResolutionRule(String nativeString) {
        mNativeString = nativeString;
    }

     
    String toNativeString() { return mNativeString; }
}
}
