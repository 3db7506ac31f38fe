#version 330 core

// Diffuse environment lighting: the blurred sky seen along the normal, plus the scene light,
// tinted by uColor (which may exceed 1).
uniform vec4 uColor;
uniform vec3 uAmbient;
uniform float uGlobalLight;
uniform vec3 uLightDirection;
uniform samplerCube uEnvironmentTexture;

in vec3 vNormal;

out vec4 fragColor;

void main() {
	vec3 normal = normalize(vNormal);
	vec3 environment = texture(uEnvironmentTexture, normal).rgb;
	float light = max(dot(normal, uLightDirection), 0.0);
	fragColor = vec4(uColor.rgb * (environment + uAmbient + light) * 0.5 * uGlobalLight, uColor.a);
}
