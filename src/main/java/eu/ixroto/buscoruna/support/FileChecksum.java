package eu.ixroto.buscoruna.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Comprueba la integridad de un fichero descargado con el hash de la línea del checker
 * (la forma de salida de md5sum: el md5 en hexadecimal en minúsculas)
 */
public class FileChecksum {

    public static boolean matches(String expectedHash, File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream ins = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = ins.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            ins.close();
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(expectedHash);
    }
}
