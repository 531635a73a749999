// Stand-in for ARCore's UnavailableSdkTooOldException: checked; the stand-in service never throws it.
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends UnavailableException {
}
