#version 330 core

// Bloom extraction: what exceeds uTolerance.
uniform sampler2D uTexture;
uniform float uTolerance;

in vec2 vUV;

out vec4 fragColor;

void main() {
	fragColor = vec4(max(texture(uTexture, vUV).rgb - uTolerance, 0.0), 1.0);
}
