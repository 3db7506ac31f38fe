#version 330 core

uniform mat4 uProjectionMatrix;
uniform mat4 uWorldToCameraMatrix;
uniform mat4 uModelToWorldMatrix;

in vec3 aPosition;

void main() {
	gl_ClipDistance[0] = 1.0;
	gl_Position = uProjectionMatrix * uWorldToCameraMatrix * uModelToWorldMatrix * vec4(aPosition, 1.0);
}
