// Stand-in for ARCore's UnavailableUserDeclinedInstallationException: checked; the stand-in service never throws it.
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends UnavailableException {
}
