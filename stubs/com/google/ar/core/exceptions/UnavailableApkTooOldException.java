// Stand-in for ARCore's UnavailableApkTooOldException: checked; the stand-in service never throws it.
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends UnavailableException {
}
