package it.oblalor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class IoUtils {

    static {
        // Configures log4j before any logger in this class is used.
        PropertyConfigurator.configure(getResource("/res/log4j.properties"));
        
        Logger logger = IoUtils.getLogger(IoUtils.class);
        
        logger.debug("log4j initialized");
    }
    
    
    public static void closeQuietly( InputStream in ) {
        try {
            if(in!=null) {
                in.close();
            }
        } catch ( IOException e ) {
        }
    }
    
    /**
     * BinaryFileReader.close() does not throw, so no try/catch is needed here, unlike the other
     * overloads.
     */
    public static void closeQuietly( BinaryFileReader br ) {
        if(br!=null) {
            br.close();
        }
    }
    
    public static void closeQuietly( OutputStream out ) {
        try {
            if(out!=null) {
                out.close();
            }
        } catch ( IOException e ) {
        }
    }
    
    public static void closeQuietly( RandomAccessFile raf ) {
        try {
            if(raf!=null) {
                raf.close();
            }
        } catch ( IOException e ) {
        }
    }
    
    public static void closeQuietly( ZipFile zipf ) {
        try {
            if(zipf!=null) {
                zipf.close();
            }
        } catch ( IOException e ) {
        }
    }
    

    
    /** 	
    * Convenience method for retrieving a Logger instance for
    * a class.
    * @param clazz the class to return a Logger for.
    * @return the Logger instance for <code>clazz</code>
    */
    public static Logger getLogger(Class clazz) {
    return Logger.getLogger(clazz);
    }
    

    /**
     * Convenience method to get a resource as an URL.
     * 
     * @param name the name of the resource.
     * @return a URL for the resource, or null if the resource did not exist or
     *         could not be loaded.
     */
    public static URL getResource(String name) {
        // Names with a leading slash are resolved from the classpath root, and names without one
        // relative to this class's package.
        return IoUtils.class.getResource(name);
    }
}
