#version 330 core

uniform mat4 uProjectionMatrix;
uniform mat4 uWorldToCameraMatrix;
uniform mat4 uModelToWorldMatrix;
uniform mat4 uModelToTableMatrix;
// Mirror pass: the surface plane in table space (normal, distance); keeps what lies above it.
uniform vec4 uClipPlane;
// The spring is built here from a mesh in parameter space: aPosition = (s along the spring 0..1,
// sin, cos around the wire), aNormal = radial direction of the helix at s.
uniform bool uSpiralEnabled;
uniform float uSpiralTangentSpeed;
uniform float uSpiralTangentZ;
uniform float uSpiralLength;
uniform float uSpiralRadius;
uniform float uSpiralWireRadius;

in vec3 aPosition;
in vec3 aNormal;
in vec2 aUV;

out vec2 vUV;
// Table space: the table plane is y = 0.
out vec3 vNormal;
out vec3 vTablePosition;
out vec3 vViewDirection;

void main() {
	vec3 position = aPosition;
	vec3 normal = aNormal;
	if (uSpiralEnabled) {
		vec3 radial = aNormal;
		vec3 tangent = normalize(vec3(radial.y * uSpiralTangentSpeed, -radial.x * uSpiralTangentSpeed, uSpiralTangentZ));
		vec3 binormal = cross(tangent, radial);
		vec3 center = radial * uSpiralRadius + vec3(0.0, 0.0, aPosition.x * uSpiralLength);
		normal = radial * aPosition.z + binormal * aPosition.y;
		position = center + normal * uSpiralWireRadius;
	}

	vec4 tablePosition = uModelToTableMatrix * vec4(position, 1.0);
	// The camera position in model space, then in table space.
	vec4 camera = inverse(uWorldToCameraMatrix * uModelToWorldMatrix) * vec4(0.0, 0.0, 0.0, 1.0);
	vec4 tableCamera = uModelToTableMatrix * camera;

	vUV = aUV;
	vNormal = mat3(uModelToTableMatrix) * normal;
	vTablePosition = tablePosition.xyz;
	vViewDirection = tablePosition.xyz - tableCamera.xyz / tableCamera.w;
	gl_ClipDistance[0] = dot(tablePosition, uClipPlane) + 0.0005;
	gl_Position = uProjectionMatrix * uWorldToCameraMatrix * uModelToWorldMatrix * vec4(position, 1.0);
}
