uniform mat4 u_ModelViewProjection;
// x, y, z and confidence of each feature point.
attribute vec4 a_Position;

void main() {
    gl_Position = u_ModelViewProjection * vec4(a_Position.xyz, 1.0);
    gl_PointSize = 10.0;
}
