#version 330 core

uniform mat4 uProjectionMatrix;
uniform mat4 uWorldToCameraMatrix;
uniform mat4 uModelToWorldMatrix;
uniform mat4 uModelToTableMatrix;
// Mirror pass: the surface plane in table space (normal, distance); keeps what lies above it.
uniform vec4 uClipPlane;

in vec3 aPosition;
in vec3 aNormal;

// World space.
out vec3 vNormal;
out vec3 vViewDirection;

void main() {
	vec4 worldPosition = uModelToWorldMatrix * vec4(aPosition, 1.0);
	vec4 camera = inverse(uWorldToCameraMatrix) * vec4(0.0, 0.0, 0.0, 1.0);

	vNormal = mat3(uModelToWorldMatrix) * aNormal;
	vViewDirection = worldPosition.xyz - camera.xyz / camera.w;
	// The small margin keeps geometry lying in the plane itself from being cut by rounding.
	gl_ClipDistance[0] = dot(uModelToTableMatrix * vec4(aPosition, 1.0), uClipPlane) + 0.0005;
	gl_Position = uProjectionMatrix * uWorldToCameraMatrix * worldPosition;
}
