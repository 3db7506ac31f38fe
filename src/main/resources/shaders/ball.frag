#version 330 core

// Chrome ball: its own cube map of the surroundings (world axes) reflected, mixed with the lit
// colour by uColor.a, plus a highlight from the scene light.
uniform vec4 uColor;
uniform vec3 uAmbient;
uniform float uGlobalLight;
uniform vec3 uLightDirection;
uniform samplerCube uEnvironmentTexture;

in vec3 vNormal;
in vec3 vViewDirection;

out vec4 fragColor;

void main() {
	vec3 normal = normalize(vNormal);
	vec3 reflected = reflect(normalize(vViewDirection), normal);
	vec3 reflection = texture(uEnvironmentTexture, reflected).rgb;
	float light = max(dot(normal, uLightDirection), 0.0);
	vec3 diffuse = uColor.rgb * (uAmbient + light) * uGlobalLight;
	float highlight = pow(max(dot(reflected, uLightDirection), 0.0), 50.0) * uGlobalLight;
	fragColor = vec4(mix(reflection, diffuse, uColor.a) + vec3(highlight), 1.0);
}
