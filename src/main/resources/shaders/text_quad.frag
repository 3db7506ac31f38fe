#version 330 core

// The texture's alpha is the glyph coverage; uColor gives the colour and scales the alpha.
uniform sampler2D uTexture;
uniform vec4 uColor;

in vec2 vUV;

out vec4 fragColor;

void main() {
	fragColor = vec4(uColor.rgb, uColor.a * texture(uTexture, vUV).a);
}
