#version 330 core

// uBounds = (x0, y0, width, height) in screen fractions, y up; one unit of the mesh maps to half
// of width and height. The cube-map lookup direction comes in aTangent.
uniform vec4 uBounds;

in vec3 aPosition;
in vec3 aTangent;

out vec3 vDirection;

void main() {
	vDirection = aTangent;
	vec2 screen = uBounds.xy + (aPosition.xy * 0.5 + 0.5) * uBounds.zw;
	gl_ClipDistance[0] = 1.0;
	gl_Position = vec4(screen * 2.0 - 1.0, 0.0, 1.0);
}
