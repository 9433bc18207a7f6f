/*
 * Pairs each flow outcome with an Activity result code; the errors count up from
 * RESULT_FIRST_USER, apart from OK and CANCELED.
 */
package sdk

import android.app.Activity

/** The activity result code the flow finishes with. */
enum class ExitResult(private val resultCode: Int) {
    SUCCESS(Activity.RESULT_OK),
    USER_EXIT(Activity.RESULT_CANCELED),
    ERROR(Activity.RESULT_FIRST_USER),
    NO_CAMERA_PERMISSIONS(Activity.RESULT_FIRST_USER + 1),
    UNABLE_TO_LAUNCH_CAMERA(Activity.RESULT_FIRST_USER + 2);

    fun code(): Int = resultCode
}
