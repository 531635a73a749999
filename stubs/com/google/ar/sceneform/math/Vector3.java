// Stand-in for Sceneform's Vector3: a plain 3D vector, as the argument of Quaternion.lookRotation.
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x, y, z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
