/*
 * Writes a string to the named file, replacing its contents, using the platform default charset;
 * failures are only printed.
 */
package fm.whistle.util;

import java.io.FileOutputStream;

public final class FileUtil {
    public static void writeFile(String fileName,String writestr){
        try (FileOutputStream fout = new FileOutputStream(fileName)) {
            byte [] bytes = writestr.getBytes();
            fout.write(bytes);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
