/*
 * Declares an empty package-private class with no members.
 */
package com.dropbox.sync.android;

 class DbxTable$1 {
}
