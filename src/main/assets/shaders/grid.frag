precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_Color;
varying vec2 v_TexCoord;

void main() {
    float a = texture2D(u_Texture, v_TexCoord).a * u_Color.a;
    gl_FragColor = vec4(u_Color.rgb * a, a);
}
