package it.oblalor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Holds all index state in static tables shared by the whole program; an instance is used only as
 * the Comparator for sorting names.
 */
public class ResourceIndex implements Comparator {
    
    private static Logger logger;
    private static int archiveCount;
    /**
     * Keys are lower-cased resource paths, so every lookup must lower-case its name too.
     */
    private static Hashtable localFiles;
    /**
     * Maps a lower-cased shader name to the path of the .shader file that defined it.
     */
    private static Hashtable shaderFiles;
    /**
     * Maps a lower-cased path inside a pk3 to the absolute path of that archive; a later archive
     * with the same entry replaces the earlier one.
     */
    private static Hashtable archiveFiles;
    
    static {
        logger = IoUtils.getLogger(ResourceIndex.class);
        archiveCount = 0;
        localFiles = new Hashtable();
        shaderFiles = new Hashtable();
        archiveFiles = new Hashtable();
    }
    
    /**
     * Indexes all resources that are located in a directory, following
     * subdirectories recursively.
     * 
     * @param path
     *            the path that points to the top level directory
     * @param prefix
     *            the prefix (or path) to be added for the index
     */
    public static void indexDirectory(String path, String prefix) {
	File f = new File(path);
	if (!f.isDirectory()) {
	    logger.warn("not a directory: " + f.getAbsolutePath());
	    return;
	}
	// Guarantees a trailing slash so that prefix + name forms a path; an empty prefix stays empty,
	// giving names at the root.
	if (prefix.length() > 0 && !prefix.endsWith("/")) {
	    prefix = prefix + "/";
	}
	logger.debug("scanning directory: " + f.getAbsolutePath() + " (path=" + prefix + ")");

	LinkedList dirs = new LinkedList();
	LinkedList files = new LinkedList();
	// listFiles() returns null when the directory cannot be read; it is then left out.
	File filenames[] = f.listFiles();
	if (filenames == null) {
	    return;
	}

	for (int i = 0; i < filenames.length; i++) {
	    // Subversion metadata directories are left out of the index.
	    if (filenames[i].isDirectory() && !filenames[i].getName().equals(".svn")) {
		dirs.add(filenames[i].getName());
	    } else if (filenames[i].isFile()) {
		files.add(filenames[i].getName());
	    }
	}

	Comparator c = new ResourceIndex();

	// Sorting puts pak<digits>.pk3 first, then other pk3 files, so for a duplicate path the later
	// archive or file in this order wins in the tables.
	Collections.sort(dirs, c);
	Collections.sort(files, c);

	// Files are indexed before subdirectories, so entries from deeper directories are put later
	// and replace earlier ones with the same key.
	Iterator iter = files.iterator();
	while (iter.hasNext()) {
	    String filename = (String) iter.next();
	    indexFile(new File(f, filename), prefix);
	}
	iter = dirs.iterator();
	while (iter.hasNext()) {
	    String dirname = (String) iter.next();
	    indexDirectory(path + "/" + dirname, prefix + dirname + "/");
	}
    }

    /**
     * Indexes a single file by adding it to the local index or by handing over
     * archives to indexArchive().
     * 
     * @param file
     *            the file to process.
     * @param prefix
     *            the prefix for the files to add.
     */
    public static void indexFile(File file, String prefix) {
        String filename = file.getName();
        if (!isArchive(filename)) {
            if (file.getName().toLowerCase().endsWith(".shader")) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    // The shader is stored under its prefixed path, and the file is added to
                    // localFiles below, so extractShader() can read it.
                    indexShader(prefix + file.getName(), fis);
                } catch (IOException e) {
                    logger.warn("error indexing shader: " +e.getMessage());
                }finally {
                    IoUtils.closeQuietly(fis);
                }
            }
            logger.debug("added local file '" + prefix + filename + "'");
            localFiles.put((prefix + filename).toLowerCase(), file.getAbsolutePath());
        } else {
            logger.debug("scanning archive '" + prefix + filename + "'");
            indexArchive(file, prefix);
        }
    }

    /**
     * Indexes a Quake III pk3 archive.
     * 
     * @param file
     *            the file object that points to the archive file
     * @param prefix
     *            the prefix for the files to add.
     */
    public static void indexArchive(File file, String prefix) {
	ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(file);
	    
	    int addedFiles = 0;
	    Enumeration e = zipfile.entries();
	    ZipEntry ze = null;
	    while (e.hasMoreElements()) {
                ze = (ZipEntry) e.nextElement();
                if(ze.isDirectory()) {
                    continue;
                }
                addedFiles++;
                // The entry name is stored with the prefix of the archive's directory, so a pk3 in
                // a subdirectory shifts all its entries under that path.
                archiveFiles.put((prefix + ze.getName()).toLowerCase(), file.getAbsolutePath());
                // shaders
                if (ze.getName().toLowerCase().endsWith(".shader")) {
                    // The input stream must be read before the ZipFile is closed in the finally
                    // block; it is not closed here and is released when the ZipFile is.
                    indexShader(prefix + ze.getName(), zipfile.getInputStream(ze));
                }
	    }

	    // Only archives that were scanned without an IOException are counted.
	    archiveCount++;
	    logger.debug("added " + addedFiles + " archived files");
	} catch (IOException e) {
	    logger.warn("error scanning pk3-archive '" + file.getName() + "': " + e.getMessage());
	}finally {
	    IoUtils.closeQuietly(zipfile);
	}
    }

    /**
     * Parses a shader file and adds its entries to the index.
     * 
     * @param path
     *            the path to the shader file.
     * @param is
     *            the inputstream for the shader file.
     * @exception IOException
     *                thrown if an error occurs while reading the file.
     */
    public static void indexShader(String path, InputStream is) throws IOException {
	BufferedReader br = new BufferedReader(new InputStreamReader(is));
	String line = null;
	int depth = 0;
	String name = null;

	while ((line = br.readLine()) != null) {
	    line = line.trim();

	    if (line.length() < 1 || line.startsWith("//")) {
		continue;
	    }

	    // A brace is only recognized alone on its line; names at depth 0 are the shader names, and
	    // everything inside braces is ignored.
	    if (line.equals("{")) {
		depth++;
	    } else if (line.equals("}")) {
		depth--;
            } else if( depth==0 ) {
                // A later shader with the same name replaces the earlier one in the index.
                shaderFiles.put(line.toLowerCase(), path);
	    }
	}
    }

    /**
     * Deletes a temporary file created by extractResource().
     * 
     * @param file
     *            the file to delete; ignored unless it is a temporary resource.
     */
    public static void deleteTempFile(File file) {
        // Only files carrying the prefix used by extractResource are deleted, so local resources
        // returned directly are never removed.
        if (file != null && file.getName().startsWith("tmp-resource-")) {
            file.delete();
        }
    }

    /**
     * Orders file names according to the Quake III resource index order:
     * pak*.pk3 archives first, then other pk3 archives, then all other
     * files, each group in alphabetical order.
     */
    public int compare(Object first, Object second) {
        String a = (String) first;
        String b = (String) second;
        // Two pak files, or two non-pak archives, fall through to the next tests and are finally
        // compared ignoring case.
        if (isPakFile(a) && !isPakFile(b))
            return -1;
        if (isPakFile(b) && !isPakFile(a))
            return 1;
        if (isArchive(a) && !isArchive(b))
            return -1;
        if (isArchive(b) && !isArchive(a))
            return 1;
        return a.compareToIgnoreCase(b); // sortierung alphabetisch;
    }

    /**
     * Tests wether the index contains a given resource.
     * 
     * @param name
     *            the name of the resource
     * @return boolean true, if the resource is contained in the index.
     */
    public static boolean exists(String name) {
        if (name == null) {
            return false;
        }
        if (localFiles.get(name.toLowerCase()) != null) {
            return true;
        }
        if (archiveFiles.get(name.toLowerCase()) != null) {
            return true;
        }
        return false;
    }

    /**
     * Number of files contained in pk3-Archives.
     * 
     * @return int<br>
     */
    public static int countArchivedFiles() {
	return archiveFiles.size();
    }

    /**
     * Number of indexed archives.
     * 
     * @return int<br>
     */
    public static int getArchiveCount() {
	return archiveCount;
    }

    /**
     * Number of files on the local filesystem that have been indexed.
     * 
     * @return int
     */
    public static int countLocalFiles() {
	return localFiles.size();
    }

    private static boolean isPakFile(String name) {
	// The pattern is compiled again on every call, which happens repeatedly during sorting.
	return Pattern.compile("^pak[0-9]+\\.pk3$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }

    private static boolean isArchive(String name) {
	return Pattern.compile("^.+\\.pk3$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }

    /**
     * Extracts the resource with the provided name and places it to a
     * temporary, locally accessible location. Local files are returned
     * directly. Names are looked up case-insensitively.
     * 
     * @param name
     *            the name (and path) of the resource.
     * @exception IOException
     *                thrown if the resource does not exist, or an error occurs
     *                while reading from the JAR (eq. wrong crc-sum).
     */
    public static File extractResource(String name) throws IOException {
        if (name == null) {
            throw new IOException("can't open NULL");
        }
        String path = null;
        File localFile = null;

        // check if it's a local file
        if ((path = (String) localFiles.get(name.toLowerCase())) != null) {
            return new File(path);
        }
        // if not, find the zip file in which it occurs and exctract it to a
        // temporary location
        if ((path = (String) archiveFiles.get(name.toLowerCase())) != null) {
            ZipFile zip = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                zip = new ZipFile(path);
                // The exact-case name is tried first; a case-insensitive scan of all entries
                // follows only when it fails.
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    Enumeration e = zip.entries();
                    while (e.hasMoreElements()) {
                        entry = (ZipEntry) e.nextElement();
                        if (entry.getName().equalsIgnoreCase(name)) {
                            break;
                        }
                        // If nothing matches, entry ends null and the check below refuses the name.
                        entry = null;
                    }
                }
                if (entry == null) {
                    throw new IOException("ZIP Error");
                }
                is = zip.getInputStream(entry);

                String ext = "tmp";
                int lastSep = -1;
                // A dot at index 0 is not taken as an extension, so ".foo" is stored with the
                // extension "tmp".
                if ((lastSep = name.lastIndexOf('.')) > 0) {
                    ext = name.substring(lastSep + 1);
                }

                localFile = File
                        .createTempFile(
                                "tmp-resource-"
                                        + System.currentTimeMillis()
                                        + "-"
                                        + (int) (Math.random() * 9999999f),
                                "." + ext);
                os = new FileOutputStream(localFile);

                byte[] buffer = new byte[64 * 1024];
                int read = 0;
                while ((read = is.read(buffer, 0, buffer.length)) > 0) {
                    os.write(buffer, 0, read);
                }

                os.flush();

                return localFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The output stream is closed before delete(), since an open file may not be
                // deletable on some platforms.
                IoUtils.closeQuietly(os);
                os = null;
                if (localFile != null) {
                    localFile.delete();
                }
                throw new IOException("can't extract resource '" + name + "': " + e.getMessage());
            } finally {
                IoUtils.closeQuietly(is);
                IoUtils.closeQuietly(os);
                IoUtils.closeQuietly(zip);
            }
        }
        throw new IOException("resource not found: " + name);
    }

    /**
     * Returns the main resource path for a given shader.
     * 
     * @param name
     *            the name of the shader; e.g. "textures/test/detail.jpg";
     * @return File a local link to the file.
     * @exception IOException
     *                thrown if the resource does not exist, or an error occurs
     *                while reading from the JAR (eq. wrong crc-sum).
     */
    public static File extractShader(String name) throws IOException {
        String path = null;
        if ((path = (String) shaderFiles.get(name.toLowerCase())) == null) {
            throw new IOException("shader not found: " + name);
        }
        // The value stored for a shader is the path of its .shader file, so this returns that
        // file, looked up again through the index.
        return extractResource(path);
    }

    /**
     * Removes all entries from the index.
     */
    public static void reset() {
	archiveCount = 0;
	// New tables replace the old ones instead of clearing them.
	localFiles = new Hashtable();
	shaderFiles = new Hashtable();
	archiveFiles = new Hashtable();
    }

}
