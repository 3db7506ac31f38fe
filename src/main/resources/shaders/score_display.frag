#version 330 core

// LED dot matrix: the quad is split into uLedColumns x uLedRows cells; each cell shows one texel
// of the content, shaped by the LED cell texture. Unlit LEDs glow faintly.
uniform sampler2D uLedTexture;
uniform sampler2D uContentTexture;
uniform float uLedColumns;
uniform float uLedRows;

in vec2 vUV;

out vec4 fragColor;

void main() {
	vec2 cells = vec2(uLedColumns, uLedRows);
	vec3 content = texture(uContentTexture, (floor(vUV * cells) + 0.5) / cells).rgb;
	vec4 led = texture(uLedTexture, vUV * cells);
	fragColor = vec4(led.rgb * led.a * (0.05 + content * 2.0), 1.0);
}
