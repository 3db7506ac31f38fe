#version 330 core

// Flat diffuse colour with a little shading, for the top view, physics and top-shot passes.
uniform vec4 uDiffuse;
uniform vec3 uLightDirection;

in vec3 vNormal;

out vec4 fragColor;

void main() {
	float light = max(dot(normalize(vNormal), uLightDirection), 0.0);
	fragColor = vec4(uDiffuse.rgb * (0.6 + 0.4 * light), uDiffuse.a);
}
