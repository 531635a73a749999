precision mediump float;

uniform sampler2D u_Texture;
uniform int is_zoomed;
uniform float zoom_value;
uniform vec2 zoom_position;
uniform vec2 magnifier_position;
uniform float zoom_area_r;
uniform float zoom_max;
uniform float wh_ratio;
varying vec2 v_TexCoord;

// Overlay texture: u = x / width, v = y / height; wh_ratio makes the circle round.
void main() {
    vec2 uv = v_TexCoord;
    if (is_zoomed > 0) {
        vec2 d = uv - magnifier_position;
        if (length(vec2(d.x * wh_ratio, d.y)) < zoom_area_r) {
            uv = zoom_position + d / mix(1.0, zoom_max, zoom_value);
        }
    }
    gl_FragColor = texture2D(u_Texture, uv);
}
