#version 330 core

out vec4 fragColor;

void main() {
	// Drawn with additive blending.
	fragColor = vec4(1.0, 0.4, 0.1, 0.5);
}
