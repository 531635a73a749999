// Stand-in for ARCore's UnavailableException: base of the checked "ARCore cannot be used here" exceptions.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
}
