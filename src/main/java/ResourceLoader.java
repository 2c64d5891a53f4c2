/*
 * Rebuilds PNG images from resources stored without a signature or a shared chunk. The constructor
 * copies one file unchanged into the static chunkData. loadImage writes the signature, copies a
 * resource and splices chunkData in after its first 25 bytes before decoding it, so the
 * constructor must run first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{

	public ByteArrayOutputStream buffer;
	public static byte[] chunkData;

	public ResourceLoader(String file)
	{
		try
		{
			buffer = new ByteArrayOutputStream();

			addFileAsChunk(file, true);

			// Static, so every instance and later loadImage call uses the chunk from the most
			// recent constructor.
			chunkData = buffer.toByteArray();

			buffer.close();

		}
		catch (Exception e)
		{
		}
	}

	public Image loadImage(String file)
	{
		buffer = new ByteArrayOutputStream();
		try
		{
			addFileAsChunk(file, false);
			Image image = Image.createImage(buffer.toByteArray(), 0, buffer.size());
			buffer.close();
			return image;
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		// null means the resource could not be read or decoded.
		return null;
	}

	/**
	 * Copies a resource into the buffer. Unless chunkAdded is set, a PNG signature
	 * is written first and the shared chunk data is inserted after the
	 * first 25 bytes of the resource.
	 */
	private void addFileAsChunk(String filename, boolean chunkAdded)
	{
		int bytesBeforeChunk = 25;
		try
		{
			InputStream in = getClass().getResourceAsStream(filename);

			if (!chunkAdded)
			{
				byte[] pngSignature =
				{
					(byte)0x89,
					(byte)0x50,
					(byte)0x4e,
					(byte)0x47,
					(byte)0x0D,
					(byte)0x0A,
					(byte)0x1A,
					(byte)0x0A
				};
				buffer.write(pngSignature);
			}

			int bytesread;
			while ( (bytesread = in.read() ) >= 0)
			{
				buffer.write(bytesread);
				// The counter reaches 0 only on the 25th byte, then drops below 0. Together with
				// chunkAdded, this means the chunk is inserted at most once.
				if (bytesBeforeChunk >= 0)
				{
					bytesBeforeChunk--;
				}
				if (bytesBeforeChunk == 0)
				{
					if (!chunkAdded)
					{
						buffer.write(chunkData, 0, chunkData.length);
						chunkAdded = true;
					}
				}

			}
			in.close();
		}
		catch (IOException ex)
		{
			System.out.println(ex);
		}
	}

}
