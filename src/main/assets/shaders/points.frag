precision mediump float;

void main() {
    gl_FragColor = vec4(0.12, 0.74, 0.82, 1.0);
}
