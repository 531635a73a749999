// Stand-in for ARCore's NotTrackingException: unchecked, for calls that need tracking; the stand-in never throws it.
package com.google.ar.core.exceptions;

public class NotTrackingException extends IllegalStateException {
}
