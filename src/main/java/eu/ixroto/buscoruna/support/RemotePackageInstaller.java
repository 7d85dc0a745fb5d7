package eu.ixroto.buscoruna.support;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import eu.ixroto.buscoruna.BusDatabase;

/**
 * Downloads a zipped database export into the cache folder, checks its hash, extracts "export.sql"
 * and imports it through BusDatabase.
 */
class RemotePackageInstaller {

    /**
     * The context used to get the cache folder
     */
    private final Context context;

    /**
     * The object used to import the SQL file
     */
    private final BusDatabase importer;

    /**
     * The hash of the remote file that must be used to check integrity
     */
    private final String expectedHash;

    /**
     * The base server path
     */
    private final String baseUrl;

    /**
     * The file folder inside server
     */
    private final String remotePath;

    /**
     * The file name
     */
    private final String archiveName;

    /**
     * Simple constructor
     *
     * @param context      The context used to get the cache folder
     * @param importer     The object used to import the SQL file
     * @param expectedHash The hash of the remote file
     * @param baseUrl      The base server path
     * @param remotePath   The file folder inside server
     * @param archiveName  The file name
     */
    public RemotePackageInstaller(Context context, BusDatabase importer, String expectedHash, String baseUrl, String remotePath, String archiveName) {

        this.context = context;
        this.importer = importer;
        this.expectedHash = expectedHash;
        this.baseUrl = baseUrl;
        this.remotePath = remotePath;
        this.archiveName = archiveName;
    }

    /**
     * Downloads a file
     *
     * @param storage  The local folder to save the file
     * @param filename The local file name
     * @return The reference to the local file
     * @throws IOException If an error occurs downloading or saving the file
     */
    private File downloadFile(File storage, String filename) throws IOException {
        URL url;
        URLConnection urlConnection;

        // Open connection and set timeout
        url = new URL(baseUrl + remotePath + filename);
        urlConnection = url.openConnection();
        // Only the read timeout is set. Connecting uses the URLConnection default.
        urlConnection.setReadTimeout(30000);

        // Create local file and prepare resources
        File outputFile = new File(storage, filename);
        outputFile.createNewFile();
        // The result of createNewFile is ignored. An existing file is truncated and overwritten by
        // the stream.
        FileOutputStream outs = new FileOutputStream(outputFile);
        InputStream ins = urlConnection.getInputStream();

        // Copy remote file to local file
        byte[] buffer = new byte[1024];
        int count;
        // read returns -1 at end of stream. With a non-empty buffer it blocks until at least one
        // byte is available, so stopping when the result is not positive ends only at the end of
        // the stream.
        while ((count = ins.read(buffer)) > 0) {
            outs.write(buffer, 0, count);
        }

        // Close resources
        outs.close();
        ins.close();

        return outputFile;
    }

    /**
     * Unzips an ZIP file to extract the SQL file inside
     *
     * @param storage The local folder to save the export file
     * @param zip     The zip file to unzip
     * @return a file object that represents the SQL file
     * @throws ZipException               If there is an error reading or uncompressing files
     */
    private File extractExport(File storage, File zip) throws CloneNotSupportedException, ZipException {
        // Open zip file to unzip
        ZipFile zipFile = new ZipFile(zip);
        if (zipFile.isEncrypted()) {
            // Set the password if the archive requires it
            zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
        }

        // Extract inside folder
        zipFile.extractAll(storage.getAbsolutePath());
        // Assumes the archive holds "export.sql" at its top level. The returned file is not
        // checked for existence.
        return new File(storage, "export.sql");
    }

    /**
     * Downloads an update package and imports it
     *
     * @throws ChainedException If an error occurs downloading, extracting or importing the package
     */
    public void installPackage() throws ChainedException {
        // A hash mismatch skips the import without any exception. Any failure is wrapped in a
        // ChainedException.
        try {
            // Download update file and check its integrity
            File tempFolder = context.getCacheDir();
            File zip = downloadFile(tempFolder, archiveName);

            if (FileChecksum.matches(expectedHash, zip)) {
                File exportFile = extractExport(tempFolder, zip);
                importer.importDatabase(exportFile);
                // Delete export file
                exportFile.delete();
            }
            // The zip is deleted whether or not the hash matched.
            zip.delete();
        } catch (Exception e) {
            Log.e("BusCoruna", "ERROR desempaquetando elemento");
            throw new ChainedException(e);
        }
    }
}
