// Stand-in for ARCore's UnavailableArcoreNotInstalledException: checked; the stand-in service never throws it.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends UnavailableException {
}
