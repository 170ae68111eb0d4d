/*
 * Declares an empty package-private class with no members.
 */
package com.norteren.mediapocket.app.gesture;

class GestureHelper {
}
