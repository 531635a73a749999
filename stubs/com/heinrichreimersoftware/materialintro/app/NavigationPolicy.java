// Stand-in for material-intro's NavigationPolicy: tells IntroActivity whether the user may leave a
// slide forwards or backwards.
package com.heinrichreimersoftware.materialintro.app;

public interface NavigationPolicy {
    boolean canGoForward(int position);

    boolean canGoBackward(int position);
}
