#version 330 core

// Places the -1..1 quad at uBounds (x0, y0, width, height in screen fractions, y up) and maps its
// 0..1 texture coordinates into uTextureBounds (u0, v0, width, height).
uniform vec4 uBounds;
uniform vec4 uTextureBounds;

in vec3 aPosition;
in vec2 aUV;

out vec2 vUV;

void main() {
	vec2 screen = uBounds.xy + (aPosition.xy * 0.5 + 0.5) * uBounds.zw;
	gl_ClipDistance[0] = 1.0;
	gl_Position = vec4(screen * 2.0 - 1.0, 0.0, 1.0);
	vUV = uTextureBounds.xy + aUV * uTextureBounds.zw;
}
