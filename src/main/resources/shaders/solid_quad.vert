#version 330 core

// uBounds = (x0, y0, width, height) in screen fractions, y up. The mesh spans -1..1.
uniform vec4 uBounds;

in vec3 aPosition;

void main() {
	vec2 screen = uBounds.xy + (aPosition.xy * 0.5 + 0.5) * uBounds.zw;
	gl_ClipDistance[0] = 1.0;
	gl_Position = vec4(screen * 2.0 - 1.0, 0.0, 1.0);
}
