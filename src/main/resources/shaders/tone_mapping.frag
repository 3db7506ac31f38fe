#version 330 core

// Final pass: the scene plus its blurred brights, mapped into 0..1. Overbright colours (above
// uBrightTolerance) burn out towards white, and the curve is linear up to uTolerance and
// compressed above it.
uniform sampler2D uMainTexture;
uniform sampler2D uBloomTexture;
uniform float uMainFactor;
uniform float uBloomFactor;
uniform float uTolerance;
uniform float uBrightTolerance;

in vec2 vUV;

out vec4 fragColor;

void main() {
	vec3 color = texture(uMainTexture, vUV).rgb * uMainFactor + texture(uBloomTexture, vUV).rgb * uBloomFactor;
	float peak = max(color.r, max(color.g, color.b));
	color += vec3(max(peak - uBrightTolerance, 0.0));
	vec3 over = max(color - uTolerance, 0.0);
	color = min(color, vec3(uTolerance)) + over / (1.0 + over);
	fragColor = vec4(color, 1.0);
}
