#version 330 core

uniform mat4 uProjectionMatrix;
uniform mat4 uWorldToCameraMatrix;
uniform mat4 uModelToWorldMatrix;
uniform mat4 uModelToTableMatrix;
// Mirror pass: the surface plane in table space (normal, distance); keeps what lies above it.
uniform vec4 uClipPlane;

in vec3 aPosition;
in vec2 aUV;

out vec2 vUV;

void main() {
	vUV = aUV;
	// The small margin keeps geometry lying in the plane itself from being cut by rounding.
	gl_ClipDistance[0] = dot(uModelToTableMatrix * vec4(aPosition, 1.0), uClipPlane) + 0.0005;
	gl_Position = uProjectionMatrix * uWorldToCameraMatrix * uModelToWorldMatrix * vec4(aPosition, 1.0);
}
