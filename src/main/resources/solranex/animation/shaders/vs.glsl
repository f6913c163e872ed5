#version 330 core

// Vertex stage of ModelRenderer: transforms the vertex, passes on its colour and normal and
// computes its texture coordinate.

in vec3 position;
in vec3 normal;
in vec4 color;
in vec2 texCoord;

uniform mat4 projectionMatrix;
uniform mat4 viewMatrix;
uniform mat4 modelViewMatrix;
uniform mat4 globalMatrix;
uniform mat4 texTransformMatrix;
uniform mat4 planarMatrix;
uniform int uvType;

out vec4 vertexColor;
out vec3 vertexNormal;
out vec2 uv;

void main() {
    gl_Position = projectionMatrix * viewMatrix * modelViewMatrix * vec4(position, 1.0);
    vertexColor = color;
    vertexNormal = mat3(viewMatrix * modelViewMatrix) * normal;
    if (uvType == 6) {
        // Planar mapping: the texture coordinate comes from the vertex's world position.
        uv = (texTransformMatrix * planarMatrix * globalMatrix * vec4(position, 1.0)).xy;
    } else {
        uv = (texTransformMatrix * vec4(texCoord, 0.0, 1.0)).xy;
    }
}
