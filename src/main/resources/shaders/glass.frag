#version 330 core

// Glass, drawn with additive blending (SRC_ALPHA, ONE): the tint uColor (negative values darken)
// plus the reflected sky, stronger at grazing angles.
uniform vec4 uColor;
uniform samplerCube uSkymapTexture;

in vec3 vNormal;
in vec3 vViewDirection;

out vec4 fragColor;

void main() {
	vec3 normal = normalize(vNormal);
	vec3 view = normalize(vViewDirection);
	vec3 reflection = texture(uSkymapTexture, reflect(view, normal)).rgb;
	float fresnel = 0.2 + 0.8 * pow(1.0 - abs(dot(view, normal)), 5.0);
	fragColor = vec4(uColor.rgb + reflection * fresnel, uColor.a);
}
