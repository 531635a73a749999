uniform mat4 u_ModelViewProjection;
// Plane-local x and z, in metres.
attribute vec2 a_Position;
varying vec2 v_TexCoord;

void main() {
    // One texture tile every 20 cm.
    v_TexCoord = a_Position * 5.0;
    gl_Position = u_ModelViewProjection * vec4(a_Position.x, 0.0, a_Position.y, 1.0);
}
