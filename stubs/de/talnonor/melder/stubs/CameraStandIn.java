/*
 * Stand-in for the camera device and its video encoder, which no machine here has: Robolectric
 * shadows, registered in src/test/resources/robolectric.properties for every run of the app.
 * Binding succeeds without a camera; a recording runs on Robolectric's clock until it is stopped or
 * its duration limit passes, and then finalizes as CameraX does, with a few bytes in the file.
 */
package de.talnonor.melder.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.AudioStats;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.OutputOptions;
import androidx.camera.video.OutputResults;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.RecordingStats;
import androidx.camera.video.VideoRecordEvent;
import androidx.lifecycle.LifecycleOwner;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class CameraStandIn {

    @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
    public static class Provider {
        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            // Returns null and binds none of the use cases, where CameraX binds them to the
            // owner's lifecycle and returns the Camera, throwing IllegalArgumentException when no
            // camera matches the selector.
            return null;
        }
    }

    @Implements(value = Recorder.class, isInAndroidSdk = false)
    public static class Encoder {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable limit = () -> finish(VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED);
        private PendingRecording pending;
        private long startMs;
        private long nextId;

        @Implementation
        protected Recording start(PendingRecording p) {
            pending = p;
            startMs = SystemClock.elapsedRealtime();
            long max = p.getOutputOptions().getDurationLimitMillis();
            if (max > 0) main.postDelayed(limit, max);
            VideoRecordEvent start = event("start", p, stats(0, 0));
            p.getListenerExecutor().execute(() -> p.getEventListener().accept(start));
            return ReflectionHelpers.callStaticMethod(Recording.class, "from",
                from(PendingRecording.class, p), from(long.class, ++nextId));
        }

        @Implementation
        protected void stop(Recording recording, int error, Throwable cause) {
            finish(error);
        }

        private void finish(int error) {
            PendingRecording p = pending;
            if (p == null) return;
            pending = null;
            main.removeCallbacks(limit);
            long ms = SystemClock.elapsedRealtime() - startMs; // the limit itself when it ended it
            File file = ((FileOutputOptions) p.getOutputOptions()).getFile();
            // Here only elapsed clock time decides whether a recording is empty; CameraX finalizes
            // with ERROR_NO_VALID_DATA when the encoder produced no valid data.
            if (ms == 0) {
                error = VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA;
            } else {
                try {
                    // Writes the same eight bytes on every finish, where the real Recorder writes
                    // the encoded MP4.
                    Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
                } catch (IOException e) {
                    error = VideoRecordEvent.Finalize.ERROR_UNKNOWN;
                }
            }
            Object results = ReflectionHelpers.callStaticMethod(OutputResults.class, "of",
                from(Uri.class, Uri.fromFile(file)));
            VideoRecordEvent end = error == VideoRecordEvent.Finalize.ERROR_NONE
                ? event("finalize", p, stats(ms, file.length()), from(OutputResults.class, results))
                : event("finalizeWithError", p, stats(ms, file.length()), from(OutputResults.class, results),
                    from(int.class, error), from(Throwable.class, null));
            p.getListenerExecutor().execute(() -> p.getEventListener().accept(end));
        }

        private static ClassParameter<?> stats(long ms, long bytes) {
            Object audio = ReflectionHelpers.callStaticMethod(AudioStats.class, "of",
                from(int.class, AudioStats.AUDIO_STATE_DISABLED), from(Throwable.class, null),
                from(double.class, AudioStats.AUDIO_AMPLITUDE_NONE), from(long.class, 0L));
            return from(RecordingStats.class, ReflectionHelpers.callStaticMethod(RecordingStats.class, "of",
                from(long.class, ms * 1_000_000), from(long.class, bytes), from(AudioStats.class, audio)));
        }

        private static VideoRecordEvent event(String factory, PendingRecording p, ClassParameter<?>... more) {
            ClassParameter<?>[] args = new ClassParameter<?>[more.length + 1];
            args[0] = from(OutputOptions.class, p.getOutputOptions());
            System.arraycopy(more, 0, args, 1, more.length);
            return ReflectionHelpers.callStaticMethod(VideoRecordEvent.class, factory, args);
        }
    }
}
