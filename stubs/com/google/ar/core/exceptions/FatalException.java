// Stand-in for ARCore's FatalException: unchecked; the stand-in service never throws it.
package com.google.ar.core.exceptions;

public class FatalException extends RuntimeException {
}
