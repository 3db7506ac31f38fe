#version 330 core

uniform mat4 uProjectionMatrix;
uniform mat4 uWorldToCameraMatrix;
uniform mat4 uModelToWorldMatrix;
uniform mat4 uModelToTableMatrix;

in vec3 aPosition;
in vec3 aNormal;
in vec2 aUV;

out vec2 vUV;
out vec3 vNormal;
out vec3 vTablePosition;

void main() {
	vUV = aUV;
	vNormal = mat3(uModelToWorldMatrix) * aNormal;
	vTablePosition = (uModelToTableMatrix * vec4(aPosition, 1.0)).xyz;
	// The surface is never drawn in its own mirror pass, so it is never clipped.
	gl_ClipDistance[0] = 1.0;
	gl_Position = uProjectionMatrix * uWorldToCameraMatrix * uModelToWorldMatrix * vec4(aPosition, 1.0);
}
