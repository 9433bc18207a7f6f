/*
 * Holds a camera frame's width and height in pixels, read through accessor methods.
 */
package app.camera

/** A camera frame size in pixels. */
data class Resolution(private val width: Int, private val height: Int) {
    fun width(): Int = width

    fun height(): Int = height
}
