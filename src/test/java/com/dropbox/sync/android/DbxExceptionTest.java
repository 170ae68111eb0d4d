/*
 * Checks how DbxException.from turns DbxError.fromNative codes into exceptions. fromCode builds
 * one for the operation name "op", and each test asserts which exception class, or which thrown
 * Java error, a code leads to.
 */
package com.dropbox.sync.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How native error codes become DbxError values and DbxException classes (DbxError uses SparseArray). */
@RunWith(RobolectricTestRunner.class)
public class DbxExceptionTest {

    private static DbxException fromCode(int nativeCode) {
        // DbxError.fromNative looks the code up in a SparseArray, so the test runs under
        // Robolectric for that Android class.
        return DbxException.from("op", DbxError.fromNative(nativeCode));
    }

    @Test
    public void nativeCodesPickTheirExceptionClass() {
        assertTrue(fromCode(-4005) instanceof DbxException.Unauthorized);
        assertTrue(fromCode(-2002) instanceof DbxException.NotFound);
        assertTrue(fromCode(-3001) instanceof DbxException.DiskSpace);
        assertTrue(fromCode(-3001) instanceof DbxException.RecoverableSystem);
        // The specific network errors are not Network.
        assertFalse(fromCode(-4001) instanceof DbxException.Network);
        // The generic network code is Network, while the more specific one above is not.
        assertTrue(fromCode(-4000) instanceof DbxException.Network);
        // Path errors other than null and memory are invalid parameters.
        assertTrue(fromCode(-5009) instanceof DbxException.InvalidParameter);
        // Unknown codes become INTERNAL, a plain DbxException.
        assertSame(DbxError.INTERNAL, DbxError.fromNative(-9999));
        assertEquals(DbxException.class, fromCode(-9999).getClass());
        // An unknown code keeps its number as its description, e.g. -9999 gives "-9999".
        assertEquals("-9999", DbxError.getErrorDescription(-9999));
    }

    @Test
    public void nullPathAndMemoryCodesAreThrownAsJavaErrors() {
        // For these two codes from throws instead of returning. fail() is reached only if nothing
        // was thrown, and its AssertionError is not caught by the catch clauses below.
        try {
            fromCode(-5013);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            fromCode(-2);
            fail();
        } catch (OutOfMemoryError expected) {
        }
    }
}
