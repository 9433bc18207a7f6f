// Stand-in for ML Kit's FaceDetector, used because ML Kit does not run on the JVM that hosts the SDK here.
// It does not look at the frame: it answers with FaceDetection.facesInFrame in a real play-services Task.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class FaceDetector internal constructor(options: FaceDetectorOptions) : Closeable {
    @Volatile private var closed = false

    /** Completes on a background thread (never the main looper) with the faces a test set; a closed detector's task fails. */
    fun process(image: InputImage): Task<List<Face>> {
        val result = TaskCompletionSource<List<Face>>()
        worker.execute {
            if (closed) result.setException(IllegalStateException("This detector is already closed"))
            else result.setResult(FaceDetection.facesInFrame.toList())
        }
        return result.task
    }

    override fun close() {
        closed = true
    }

    private companion object {
        val worker: Executor = Executors.newCachedThreadPool { r ->
            Thread(r, "face-standin").apply { isDaemon = true }
        }
    }
}
