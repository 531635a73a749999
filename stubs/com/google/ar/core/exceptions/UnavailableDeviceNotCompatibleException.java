// Stand-in for ARCore's UnavailableDeviceNotCompatibleException: checked; the stand-in service never throws it.
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends UnavailableException {
}
