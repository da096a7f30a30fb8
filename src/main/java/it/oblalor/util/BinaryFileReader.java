package it.oblalor.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * BinaryFileReader is a toolset to make the reading of Q3-Filesformats easier.
 * The reading is performed in Little-Endian format,
 *
 */
public final class BinaryFileReader 
{
    private RandomAccessFile file;

    /**
     * Creates a new BinaryFileReader for the specified file.
     *
     * @param file input file
     * @exception IOException is thrown if the file can't be opened.
     */
    public BinaryFileReader( File file ) throws IOException
    {
	this.file = new RandomAccessFile( file, "r" );
	// The pointer of a freshly opened RandomAccessFile already starts at 0, so every read begins
	// at the head of the file until seek() is called.
	this.file.seek( 0 );
    }

    /** Closes the file. */
    public final void close()
    {
	IoUtils.closeQuietly( file );
    }

    /**
     * Returns the current position within the file.
     * 
     * @exception IOException thrown if an I/O error occurs.
     */
    public final long getPosition() throws IOException
    {
	return file.getFilePointer();
    }

    /**
     * @see RandomAccessFile#read(byte[], int, int)
     */
    public final int read( byte[] dest, int pos, int length ) 
	throws IOException
    {
	return file.read( dest, pos, length );
    }


    /**
     * Reads a Float (4 Bytes) from the current position.
     * @return a float read in Little-Endian format
     * @exception IOException thrown if an I/O error occurs.
     */
    public final float readFloat() throws IOException {
	// Reuses the little-endian int, so the four bytes are taken as IEEE 754 bits in the same byte
	// order.
	return Float.intBitsToFloat( readInt() );
    }

    /**
     * Reads an Unsigned Int (4 Bytes) from the current position and calculates
     * the signed integer value according to the Little-Endian format.
     * @return a signed integer 
     * @exception IOException thrown if an I/O error occurs.
     */
    public final int readInt() throws IOException
    {
	// signed bytes mit 0xff = 255 maskieren
	
	return
                    (0xff & file.readByte()) << 0  |
		    (0xff & file.readByte()) << 8  |
		    (0xff & file.readByte()) << 16 |
		    (0xff & file.readByte()) << 24;
    }

    /**
     * Reads a string with a fixed length of characters from the current position.
     * @return a string with a length of characters. 
     * @exception IOException thrown if an I/O error occurs.
     */
    public final String readString( int length ) throws IOException
    {
	return readFixedString( length, true );
    }

    /**
     * Always consumes exactly length bytes, so a field of fixed width leaves the pointer at the
     * next field even when the text ends early at a zero byte.
     */
    private String readFixedString( int length, boolean stopOnZero ) 
	throws IOException
    {
	int i, bread = 0;
	byte b;
	StringBuffer buf = new StringBuffer();

	for ( i = 0; i < length; i++ )
        {
	    // readByte() throws EOFException if the file ends before length bytes are read.
	    b = file.readByte();
	    bread++;

	    if ( stopOnZero && b==0 )
                {
		    break;
		}

	    // Each byte is decoded on its own with the platform default charset, so multi-byte
	    // encodings are not joined.
	    buf.append( new String( new byte[] { b } ) );

	}

	// The terminating zero was already counted in bread, so only the padding after it is skipped;
	// with length 8 and a zero at the 3rd byte, 5 bytes are skipped.
	if ( (length-bread) > 0 )
        {
	    file.skipBytes( length-bread );
	}

	return buf.toString();
    }

    /**
     * Sets the file-pointer to the given absolute position within the file
     * @see RandomAccessFile#seek
     */
    public final void seek( long position ) throws IOException {
	file.seek( position );
    }

}
