#version 330 core

// Full-screen quad: the mesh already spans -1..1 in x and y.

in vec3 aPosition;
in vec2 aUV;

out vec2 vUV;

void main() {
	vUV = aUV;
	gl_ClipDistance[0] = 1.0;
	gl_Position = vec4(aPosition.xy, 0.0, 1.0);
}
