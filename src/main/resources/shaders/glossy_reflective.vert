#version 330 core

uniform mat4 uProjectionMatrix;
uniform mat4 uWorldToCameraMatrix;
uniform mat4 uModelToWorldMatrix;
uniform mat4 uModelToTableMatrix;
// Mirror pass: the surface plane in table space (normal, distance); keeps what lies above it.
uniform vec4 uClipPlane;

in vec3 aPosition;
in vec3 aNormal;

// Table space: the table plane is y = 0.
out vec3 vNormal;
out vec3 vTablePosition;
out vec3 vViewDirection;

void main() {
	vec4 tablePosition = uModelToTableMatrix * vec4(aPosition, 1.0);
	// The camera position in model space, then in table space.
	vec4 camera = inverse(uWorldToCameraMatrix * uModelToWorldMatrix) * vec4(0.0, 0.0, 0.0, 1.0);
	vec4 tableCamera = uModelToTableMatrix * camera;

	vNormal = mat3(uModelToTableMatrix) * aNormal;
	vTablePosition = tablePosition.xyz;
	vViewDirection = tablePosition.xyz - tableCamera.xyz / tableCamera.w;
	// The small margin keeps geometry lying in the plane itself from being cut by rounding.
	gl_ClipDistance[0] = dot(tablePosition, uClipPlane) + 0.0005;
	gl_Position = uProjectionMatrix * uWorldToCameraMatrix * uModelToWorldMatrix * vec4(aPosition, 1.0);
}
