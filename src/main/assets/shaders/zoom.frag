#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform samplerExternalOES u_Texture;
uniform int is_zoomed;
uniform float zoom_value;
uniform vec2 zoom_position;
uniform vec2 magnifier_position;
uniform float zoom_area_r;
uniform float zoom_max;
uniform float offset;
uniform float wh_ratio;
varying vec2 v_TexCoord;

// Camera texture: u runs along the screen height, v across it; wh_ratio makes the circle round.
void main() {
    vec2 uv = v_TexCoord;
    if (is_zoomed > 0) {
        vec2 d = uv - magnifier_position;
        float r = length(vec2(d.x, d.y * wh_ratio));
        if (r < zoom_area_r) {
            uv = zoom_position + d / mix(1.0, zoom_max, zoom_value);
        } else if (r < zoom_area_r + offset) {
            gl_FragColor = vec4(1.0);
            return;
        }
    }
    gl_FragColor = texture2D(u_Texture, uv);
}
