/*
 * Turns each sensor event's values, read as a rotation vector, into a 4x4 matrix and a roll angle
 * for its listeners. onSensorChanged builds the matrix and remaps it for the display's current
 * rotation. It reads roll at that stage, rotates the matrix 90 degrees about the x axis, and
 * multiplies it by a reference captured through vx1.a on the first event. Each listener is then
 * notified in array order. remappedMatrix is scratch shared by three steps, so events must be
 * handled one at a time; listeners receive rotationMatrix itself, which the next event overwrites.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Display;
import android.view.Surface;

public final class RotationSensorListener implements SensorEventListener {
    public final OrientationListener[] listeners;
    public final Display display;
    public final float[] rotationMatrix = new float[16];
    public final float[]  remappedMatrix= new float[16];
    public final float[] referenceMatrix = new float[16];
    public final float[] orientationAngles = new float[3];
    public boolean initialized;

    public interface OrientationListener {
        void onOrientationChanged(float[] rotationMatrix, float roll);
    }

    public RotationSensorListener(Display display, OrientationListener... orientationListeners) {
        this.display = display;
        this.listeners = orientationListeners;
    }

    public static void rotateNinetyDegrees(float[] matrix) {
        Matrix.rotateM(matrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
    }

    public final void applyReferenceCorrection(float[] matrix) {
        if (!initialized) {
            // Runs once, because initialized is only ever set to true, so the reference from the
            // first event is kept from then on.
            vx1.a(referenceMatrix, matrix);
            initialized = true;
        }
        // The copy gives multiplyMM a left operand that is separate from the result array, because
        // the product is written back into matrix.
        System.arraycopy(matrix, 0, remappedMatrix, 0, remappedMatrix.length);
        Matrix.multiplyMM(matrix, 0, remappedMatrix, 0, referenceMatrix, 0);
    }

    public final void applyDisplayRotation(float[] matrix, int displayRotation) {
        int newX;
        int newY;
        // Each non-zero rotation picks a pair of SensorManager axis constants; ROTATION_0 returns
        // early and leaves the matrix unchanged.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                return;
            case Surface.ROTATION_90:
                newX = 2;
                newY = 129;
                break;
            case Surface.ROTATION_180:
                newY = 130;
                newX = 129;
                break;
            case Surface.ROTATION_270:
                newX = 130;
                newY = 1;
                break;
            default:
                zc7.a();
                return;
        }
        // remapCoordinateSystem needs separate input and output arrays, so the input is copied
        // into scratch first.
        System.arraycopy(matrix, 0, remappedMatrix, 0, remappedMatrix.length);
        SensorManager.remapCoordinateSystem(remappedMatrix, newX, newY, matrix);
    }

    public final float computeRoll(float[] rotationMatrix) {
        // Works on remappedMatrix, leaving rotationMatrix unchanged; getOrientation fills azimuth,
        // pitch and roll, and index 2 holds roll in radians.
        SensorManager.remapCoordinateSystem(rotationMatrix, 1, 131, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientationAngles);
        return orientationAngles[2];
    }

    public final void notifyListeners(float[] rotationMatrix, float roll) {
        for (OrientationListener listener : listeners) {
            listener.onOrientationChanged(rotationMatrix, roll);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        applyDisplayRotation(rotationMatrix, display.getRotation());
        float roll = computeRoll(rotationMatrix);
        rotateNinetyDegrees(rotationMatrix);
        applyReferenceCorrection(rotationMatrix);
        notifyListeners(rotationMatrix, roll);
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy) {
    }
}
