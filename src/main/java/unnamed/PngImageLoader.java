/*
 * Builds images from resources that lack a standard header. The constructor reads one resource
 * verbatim into the shared extraChunkData. loadImage rebuilds another resource by prefixing a
 * fixed 8-byte array and splicing extraChunkData in after the resource's first 25 bytes, then
 * decodes the result. The constructor must run first; otherwise the splice throws and loadImage
 * prints the error and returns null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngImageLoader
{
    public static byte [] extraChunkData;
    public ByteArrayOutputStream outputBuffer;

    public PngImageLoader(final String imgName)
    {
    	try
		{
    	    this.outputBuffer = new ByteArrayOutputStream();
        	this.copyResource( imgName, true );
	        extraChunkData = this.outputBuffer.toByteArray();
			this.outputBuffer.close();
		}
		catch (Exception e)
		{
		}
    }

    public Image loadImage( final String imgName )
    {
    	this.outputBuffer = new ByteArrayOutputStream();

    	try
    	{
        	copyResource( imgName, false );

			final Image i = Image.createImage( outputBuffer.toByteArray(), 0, outputBuffer.size() );
    		this.outputBuffer.close();
	        return i;
		}
		catch( Exception e )
		{
        	System.out.println( e );
		}

        return null;
    }

    // copies the resource; without setExtra a PNG signature is prepended and
    // the extra chunk data is inserted after the first 25 bytes
    private void copyResource( final String imgName, boolean setExtra )
    {
    	final int offset = 25;
        int maxWrite = offset;

	    try
	    {
        	final InputStream is = this.getClass().getResourceAsStream( imgName );

	        if ( !setExtra )
			{
        		this.outputBuffer.write( new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 } );
	        }

    		int nextByte;
    		while( ( nextByte = is.read() ) >= 0 )
    		{
    	   		outputBuffer.write( nextByte );

		        if ( maxWrite >= 0 )
				{
        			--maxWrite;
				}

        		// maxWrite reaches 0 right after the 25th source byte is written. Setting setExtra
        		// and the counter going negative keep the splice to a single insertion.
        		if ( ( maxWrite == 0 ) && ( !setExtra ) )
				{
	            	this.outputBuffer.write( extraChunkData, 0, extraChunkData.length );
    	        	setExtra = true;
                }
            }
            is.close();
		}
		catch( IOException e )
		{
        	System.out.println( e );
		}
    }
}
