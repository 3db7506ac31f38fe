#version 330 core

// The quad lies at z = 1 (the far plane) and covers the screen. Each corner looks up the sky along
// its view ray, turned from camera space back into world space.
uniform mat4 uProjectionMatrix;
uniform mat4 uWorldToCameraMatrix;

in vec3 aPosition;

out vec3 vDirection;

void main() {
	vec3 viewRay = vec3(aPosition.x / uProjectionMatrix[0][0], aPosition.y / uProjectionMatrix[1][1], -1.0);
	vDirection = transpose(mat3(uWorldToCameraMatrix)) * viewRay;
	gl_ClipDistance[0] = 1.0;
	gl_Position = vec4(aPosition.xy, 1.0, 1.0);
}
