/*
 * Loads the shaders asset once into a shared pool of source bytes and a table of program
 * descriptors. findProgram looks a program up by name and links it on demand. loadShaders must run
 * before any lookup.
 */
package mojo;

public class ShaderProgramBase
{
	private static byte[] shaderText;
	private static int[] shaderOffsets;
	private static GlShaderProgram[] programs;
	
	protected String name;
	protected int vertexIndex;
	protected int fragmentIndex;
	
	protected String[] attribNames;
	protected int[] attribIndices;
	
	protected String[] uniformNames;
	protected int[] uniformIndices;
	
	protected void link()
	{
		// Override function
	}
	
	public static void loadShaders()
	{
		DataReader dr = Platform.loadAsset("shaders");
		// The buffer is decoded in place up to limit before anything is read.
		Loader.decode(dr.data, 0, dr.limit);
		
		// The first pass only measures. Each length is packed into the high 16 bits, above the
		// source's start in the pool. For example, lengths 100 and 50 give (100 << 16 | 0) and (50
		// << 16 | 100). reset(2) then rewinds to just after the count so the bodies can be copied.
		int shaderCount = dr.readUnsignedShort();
		shaderOffsets = new int[shaderCount];
		int index = 0;
		for (int a = 0; a < shaderCount; a++)
		{
			int length = dr.readInt();
			shaderOffsets[a] = length << 16 | index;
			index += length;
			dr.skip(length);
		}
		dr.reset(2);
		
		shaderText = new byte[index];
		index = 0;
		for (int a = 0; a < shaderCount; a++)
		{
			int length = dr.readInt();
			dr.readBytes(shaderText, index, length);
			index += length;
		}
		
		int programCount = dr.readShort();
		programs = new GlShaderProgram[programCount];
		// These bytes are skipped and never read.
		dr.skip(2 + programCount * 2);
		for (int a = 0; a < programCount; a++)
		{
			GlShaderProgram program = new GlShaderProgram();
			program.name = dr.readAscii();
			program.vertexIndex = dr.readShort();
			program.fragmentIndex = dr.readShort();
			
			int attribCount = dr.readShort();
			program.attribNames = new String[attribCount];
			program.attribIndices = new int[attribCount];
			for (int b = 0; b < attribCount; b++)
			{
				String name = dr.readAscii();
				int ch1 = dr.readUnsignedByte();
				int ch2 = dr.readUnsignedByte();
				program.attribNames[b] = name;
				// Two bytes form the index in big-endian order. GlShaderProgram uses only the low
				// byte as its slot.
				program.attribIndices[b] = (ch1 << 8) | ch2;
			}
			
			int uniformCount = dr.readShort();
			program.uniformNames = new String[uniformCount];
			program.uniformIndices = new int[uniformCount];
			for (int b = 0; b < uniformCount; b++)
			{
				String name = dr.readAscii();
				int ch1 = dr.readUnsignedByte();
				int ch2 = dr.readUnsignedByte();
				program.uniformNames[b] = name;
				program.uniformIndices[b] = (ch1 << 8) | ch2;
			}
			
			programs[a] = program;
		}
		
		dr.close();
	}
	
	// Offsets hold the start in the low 16 bits and the length in the high bits.
	static String readShaderSource(int page)
	{
		int o = shaderOffsets[page];
		return new String(shaderText, 0xFFFF & o, o >> 16);
	}
	
	public static GlShaderProgram findProgram(String name)
	{
		GlShaderProgram result;
		for (int index = 0; index < programs.length; index++)
		{
			result = programs[index];
			// The first program with a matching name is linked and returned. If no name matches,
			// the result is null.
			if (!Platform.equalsSafe(name, result.name)) continue;
			result.link();
			return result;
		}
		return null;
	}
}
