#version 330 core

// Only the stencil is written (the colour mask is off).
out vec4 fragColor;

void main() {
	fragColor = vec4(1.0);
}
