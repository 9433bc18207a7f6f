/*
 * Which side of the device a camera faces: front or back.
 */
package valmeto

enum class CameraFacing {
    FRONT,
    BACK,
}
