uniform mat4 u_MVP;
uniform mat4 u_MV;

attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec4 a_Color;

varying vec4 v_Color;

void main() {
    // light from the eye: faces turned to it are bright, faces seen edge-on darker
    vec3 normal = normalize(vec3(u_MV * vec4(a_Normal, 0.0)));
    vec3 toEye = normalize(-vec3(u_MV * a_Position));
    float light = 0.3 + 0.7 * abs(dot(normal, toEye));
    v_Color = vec4(a_Color.rgb * light, a_Color.a);
    gl_Position = u_MVP * a_Position;
}
