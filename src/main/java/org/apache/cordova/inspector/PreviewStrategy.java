/*
 * Supplies a View and binds it to a Camera, which can throw IOException, or a MediaRecorder.
 */
package org.apache.cordova.inspector;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import java.io.IOException;

public interface PreviewStrategy {
    View getWidget();
    void attach(Camera camera) throws IOException;
    void attach(MediaRecorder recorder);
}
