/*
 * Wraps one GLES 2.0 program whose sources and attribute and uniform names come from
 * ShaderProgramBase. link compiles and links the program once, then looks up each name's location
 * into fixed 16-slot tables. Those tables are keyed by the low byte of the packed index, so the
 * bind and uniform setters address attributes and uniforms by slot number, not by name. enable and
 * disable switch on and off the attribute arrays of the declared names.
 */
package mojo;

import android.opengl.GLES20;
import net.brinevio.reaper.game.Matrix4;

public final class GlShaderProgram extends ShaderProgramBase
{
	/**
	 * This scratch array is static, so every program shares it. The matrix is copied into it and
	 * handed to GL on the same call.
	 */
	private static final float[] matrixScratch = new float[16];
	private int program;
	/**
	 * The slot is the low byte of the packed index. Slots without a declared name hold -1 after
	 * link.
	 */
	private final int[] attribLocations = new int[16];
	private final int[] uniformLocations = new int[16];
	
	public final void enable()
	{
		GLES20.glUseProgram(program);
		for (int i = 0; i < attribNames.length; i++)
		{
			int index = attribIndices[i] & 0xFF;
			GLES20.glEnableVertexAttribArray(attribLocations[index]);
		}
	}
	
	public final void disable()
	{
		for (int i = 0; i < attribNames.length; i++)
		{
			int index = attribIndices[i] & 0xFF;
			GLES20.glDisableVertexAttribArray(attribLocations[index]);
		}
	}
	
	public static void bindIndexBuffer(VertexBuffer indexBuffer)
	{
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.bufferId);
	}
	
	/**
	 * vertexOffset counts vertices. With a stride of 24 and an offset of 10, the pointers start at
	 * byte 240 of the buffer.
	 */
	public final void bindVertexBuffer(VertexBuffer vb, int vertexOffset)
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vb.bufferId);
		int format = vb.format;
		int vertexStride = vb.stride;
		int vertexIndex = vertexStride * vertexOffset;
		int size;
		// The format holds a component count for each slot. Slot 0 is the first float attribute.
		// If slot 1 is nonzero, it adds 4 normalized unsigned bytes. Slots 2 to 5 add float
		// attributes until the first zero. For example, counts 3, present, 2 put the attributes at
		// byte offsets 0, 12 and 16 within each vertex.
		size = AssetLoader.nibble(format, 0);
		GLES20.glVertexAttribPointer(attribLocations[0], size, GLES20.GL_FLOAT, false,
			vertexStride, vertexIndex);
		vertexIndex += 4 * size;
		
		if (AssetLoader.nibble(format, 1) > 0)
		{
			GLES20.glVertexAttribPointer(attribLocations[1], 4, GLES20.GL_UNSIGNED_BYTE, true,
				vertexStride, vertexIndex);
			vertexIndex += 4;
		}
		
		for (int a = 2; a <= 5; a++)
		{
			size = AssetLoader.nibble(format, a);
			if (size == 0) break;
			GLES20.glVertexAttribPointer(attribLocations[a], size, GLES20.GL_FLOAT, false,
				vertexStride, vertexIndex);
			vertexIndex += 4 * size;
		}
	}
	
	public final void setUniformVec4(int index, float x, float y, float z, float w)
	{
		GLES20.glUniform4f(uniformLocations[1], x, y, z, w);
	}
	
	public final void setUniformMatrix(int index, Matrix4 matrix)
	{
		final int location = uniformLocations[0];
		// Reducing garbage
		matrix.toColumnMajor(matrixScratch);
		GLES20.glUniformMatrix4fv(location, 1, false, matrixScratch, 0);
	}
	
	/**
	 * A null texture leaves the current binding as it is. The sampler in uniform slot 2 is set to
	 * unit 0.
	 */
	public final void bindTexture(int index, Texture texture)
	{
		if (texture == null) return;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.handle.glId);
		GLES20.glUniform1i(uniformLocations[2], 0);
	}
	
	@Override
	protected final void link()
	{
		int newProgram = 0;
		// Load and link the program
		if (program == 0)
		{
			String vertexSource = readShaderSource(vertexIndex);
			String fragmentSource = readShaderSource(fragmentIndex);
			int vertexId = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
			if (vertexId  == 0) newProgram = 0;
			else
			{
				int fragmentId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
				if (fragmentId == 0)
				{
					GLES20.glDeleteShader(vertexId);
					newProgram = 0;
				}
				else
				{
					newProgram = GLES20.glCreateProgram();
					if (newProgram == 0)
					{
						GLES20.glDeleteShader(vertexId);
						GLES20.glDeleteShader(fragmentId);
					}
					else
					{
						GLES20.glAttachShader(newProgram, vertexId);
						GLES20.glAttachShader(newProgram, fragmentId);
						GLES20.glLinkProgram(newProgram);
						int[] linkStatus = Gfx.tempInts;
						GLES20.glGetProgramiv(newProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
						if (linkStatus[0] != GLES20.GL_TRUE)
						{
							Platform.logInfo("Error linking program:\n" + GLES20.glGetProgramInfoLog(newProgram));
							GLES20.glDeleteProgram(newProgram);
							newProgram = 0;
						}
						else
						{
							// Once linked, the shaders can be deleted. GL keeps them alive while
							// they stay attached to the program.
							GLES20.glDeleteShader(vertexId);
							GLES20.glDeleteShader(fragmentId);
						}
					}
				}
			}
			program = newProgram;
			// All slots are reset first, so a slot that is not declared stays -1 and is never left
			// over from an earlier build.
			for (int a = 0; a < 16; a++)
				attribLocations[a] = uniformLocations[a] = -1;
			for (int a = 0; a < attribNames.length; a++)
			{
				String name = attribNames[a];
				int index = attribIndices[a] & 0xFF;
				int location = GLES20.glGetAttribLocation(program, name);
				attribLocations[index] = location;
			}
			for (int a = 0; a < uniformNames.length; a++)
			{
				String name = uniformNames[a];
				int index = uniformIndices[a] & 0xFF;
				int location = GLES20.glGetUniformLocation(program, name);
				uniformLocations[index] = location;
			}
		}
	}
	
	/**
	 * Returns 0 if creation or compilation fails, so link can treat either failure the same way.
	 * The status goes into the shared scratch array Gfx.tempInts.
	 */
	private static int compileShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) return 0;
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compileStatus = Gfx.tempInts;
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		if (compileStatus[0] == GLES20.GL_FALSE)
		{
			GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}
}
