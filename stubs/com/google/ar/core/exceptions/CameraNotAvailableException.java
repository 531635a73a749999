// Stand-in for ARCore's CameraNotAvailableException: checked; the stand-in camera is always available.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
