uniform mat4 u_MVP;
uniform mat4 u_MV;

attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec4 a_Color;

varying vec4 v_Color;

void main() {
    // see-through: faces turned to the eye are nearly clear, faces seen edge-on show the outline
    vec3 normal = normalize(vec3(u_MV * vec4(a_Normal, 0.0)));
    vec3 toEye = normalize(-vec3(u_MV * a_Position));
    float edge = 1.0 - abs(dot(normal, toEye));
    v_Color = vec4(a_Color.rgb, a_Color.a * (0.1 + 0.6 * edge));
    gl_Position = u_MVP * a_Position;
}
