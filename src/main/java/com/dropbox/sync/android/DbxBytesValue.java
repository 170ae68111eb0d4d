/*
 * Byte-array scalar value that keeps a private copy of its array, copying on the way in and again
 * on the way out so callers can't change the stored bytes. It compares, hashes and prints by
 * content.
 */
package com.dropbox.sync.android;

import java.util.Arrays;

class DbxBytesValue extends DbxAtom {

    final byte[] value;

    DbxBytesValue(byte[] value) {
        super(DbxFields.ValueType.BYTES, DbxFields.AtomType.BYTES);

        if (value == null) throw new NullPointerException("Bytes value can't be null.");

        this.value = copyBytes(value);
    }

    @Override
    public byte[] asBytes() {
        return copyBytes(value);
    }

    public int compareTo(DbxValue other) {
        if (other == null) throw new NullPointerException();
        if (this == other) return 0;

        if (!(other instanceof DbxBytesValue)) {
            return valueType.compareTo(other.valueType);
        }

        DbxBytesValue o = (DbxBytesValue)other;
        int thisLen = value.length;
        int otherLen = o.value.length;
        // Compares byte by byte as unsigned values, so 0x80 sorts after 0x7F even though it is
        // negative as a Java byte.
        for (int i = 0 ; i < thisLen ; i++) {
            // Every shared byte matched and this array is longer, so it sorts after the other.
            if (i >= otherLen) {
                return 1;
            }
            int b1 = value[i] & 0xFF;
            int b2 = o.value[i] & 0xFF;
            if (b1 != b2) {
                return b1 - b2;
            }
        }
        // All of this array matched; a longer other array means this one is a prefix and sorts
        // first, e.g. {1} before {1,2}.
        return (thisLen != otherLen) ? -1 : 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DbxBytesValue)) return false;
        return Arrays.equals(value, ((DbxBytesValue) obj).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            // Masks to unsigned so each byte prints as two hex digits, e.g. -1 gives ff.
            sb.append(String.format("%02x", b & 0x00FF));
        }
        return sb.toString();
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeBlobAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeBlobValue(value);
    }

    // Returns a copy of the given array, copied element by element.
    private static byte[] copyBytes(byte[] source) {
        byte[] copy = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i];
        }
        return copy;
    }
}
