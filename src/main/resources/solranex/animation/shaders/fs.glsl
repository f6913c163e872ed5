#version 330 core

// Fragment stage of ModelRenderer: vertex or solid colour, texture, colour masks, alpha test
// and lighting.

in vec4 vertexColor;
in vec3 vertexNormal;
in vec2 uv;

uniform sampler2D texture0;
uniform int colorMode;
uniform int solidVertexColor;
uniform int colorBitMask;
uniform int alphaChannelMask;
uniform int alphaTest;
uniform int alphaRef;
uniform int addLighting;

out vec4 outputColor;

// Splits a packed colour into RGBA, red in the low byte as in the vertex data.
vec4 unpack(int c) {
    return vec4(c & 0xFF, (c >> 8) & 0xFF, (c >> 16) & 0xFF, (c >> 24) & 0xFF) / 255.0;
}

// Alpha comparison codes: 1 never, 2 less, 3 equal, 4 less or equal, 5 greater, 6 not equal,
// 7 greater or equal, 8 always.
bool alphaPasses(float a, float ref) {
    if (alphaTest == 1) return false;
    if (alphaTest == 2) return a < ref;
    if (alphaTest == 3) return a == ref;
    if (alphaTest == 4) return a <= ref;
    if (alphaTest == 5) return a > ref;
    if (alphaTest == 6) return a != ref;
    if (alphaTest == 7) return a >= ref;
    return true;
}

void main() {
    vec4 c = vertexColor;
    if (colorMode == 2 || colorMode == 4) {
        c = vec4(unpack(solidVertexColor).rgb, 1.0);
    }

    // Bits set in the mask force their colour channels on; the alpha channel, when masked,
    // takes the mask's alpha byte.
    vec4 mask = unpack(colorBitMask);
    c.rgb = max(c.rgb, mask.rgb);
    if (alphaChannelMask != 0) {
        c.a = mask.a;
    }

    // Untextured chunks sample the default texture, one white texel.
    c *= texture(texture0, uv);

    if (alphaTest >= 0 && !alphaPasses(c.a * 255.0, float(alphaRef))) {
        discard;
    }

    if (addLighting > 0) {
        // Light from the viewer; a vertex without a normal stays fully lit.
        float diffuse = length(vertexNormal) > 0.0 ? abs(normalize(vertexNormal).z) : 1.0;
        c.rgb *= 0.4 + 0.6 * diffuse;
    }

    outputColor = c;
}
