#version 330 core

uniform samplerCube uTexture;

in vec3 vDirection;

out vec4 fragColor;

void main() {
	fragColor = vec4(texture(uTexture, vDirection).rgb, 1.0);
}
