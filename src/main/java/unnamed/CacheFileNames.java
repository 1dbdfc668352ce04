/*
 * Static helpers for cache files: an MD5 hex name from a string, recursive deletion, and copying a
 * local or remote URL's content into a file.
 */
package unnamed;

import android.content.Context;

import com.evvivo.tools.image.ImageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

import org.apache.http.util.ByteArrayBuffer;

public class CacheFileNames {
	CacheFileNames() {
		
	}
	
	public static String md5(final String str) {
		String md5;
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(str.getBytes());
			
			// Signum 1 keeps the digest positive; toString(16) drops leading zeros, so the name
			// can be shorter than 32 hex digits.
			md5 = new BigInteger(1, digest.digest()).toString(16);
		}
		catch (final Exception e) {
			// If MD5 is unavailable, the decimal String.hashCode serves as the name, which can be
			// negative.
			md5 = String.valueOf(str.hashCode());
		}
		 
		return md5;
	}
	
	/**
	 * Deletes directory or file
	 * 
	 * @param target File or directory handle
	 */
	public static void deleteRecursively(final File target) {
	    if(target.isDirectory()) {
	        // Children go first because File.delete removes a directory only when it is empty.
	        for(File f : target.listFiles()) {
	            deleteRecursively(f);
	        }
	    }
	    target.delete();
	}
	
	static void downloadToFile(final URL url, final File destinationFile, final Context context) throws IOException {
		InputStream is;
		// Local URLs are opened through openStream. The whole body is held in memory before the
		// file is written.
		if(ImageUtil.isLocalFile(url)) {
			is = MediaAudioPlayer.openStream(context, url.toString());	
		}
		else {
			is = url.openConnection().getInputStream();
		}
		
		final BufferedInputStream inputStream = new BufferedInputStream(is);
        FileOutputStream fos = null;
        try {
            ByteArrayBuffer data = new ByteArrayBuffer(50);
            
            int current = 0;
            while((current = inputStream.read()) != -1) {
            	data.append((byte) current);
            }
             
            // The file is opened only after the whole stream has been read into the growing
            // buffer, so a read failure leaves no new file.
            fos = new FileOutputStream(destinationFile);
            fos.write(data.toByteArray());
            
            fos.flush();
        } finally {
            if (fos != null) fos.close();
            inputStream.close();
            is.close();
        }
	}
}
