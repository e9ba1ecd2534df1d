/*
 * Static helpers for finding media files, building date strings and reading files. searchFolder
 * walks a directory tree recursively and keeps names that start with a search prefix plus an
 * underscore, pass CSource.validFile and pass the viewtype preference filter. currentDateFolder
 * and getGMTTime turn the current time into strings; getGMTTime supplies the Expires header in
 * CNetwork.sendFileStream. getFileContents reads a whole file as UTF-8 and returns null on
 * failure.
 */
package Common;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.swing.DefaultListModel;

public class CFile {
        
    /**
     * The \\A delimiter matches only the start of input, so the single token is the whole stream;
     * an empty stream has no token and yields an empty string.
     */
    public static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
    
    public static DefaultListModel searchFolder(String dirpath, String search) {

        DefaultListModel filenames = new DefaultListModel();
        File datadir = new File(dirpath);
        File[] files = datadir.listFiles();
        if (files != null) {
            for (File file:files) {
                if (file.isDirectory()) {
                    DefaultListModel dlms = searchFolder(file.getAbsolutePath(),search);
                    if(dlms.size()>0) {
                        for (int i=0; i<dlms.size(); i++) {
                            // Recursion returns names relative to the subdirectory, so each gets
                            // that directory's name as a prefix, giving paths like sub/name
                            // relative to dirpath, while top-level matches stay bare names.
                            String filen = file.getName() + "/" + (String)dlms.getElementAt(i);
                            filenames.addElement(filen);
                        }
                    }                
                }
                String fname = file.getName();
                // Case-insensitive prefix test that needs the underscore, so search cam1 accepts
                // CAM1_001.jpg but not cam10_001.jpg; a directory is tested too, after its
                // contents are added.
                if(fname.toLowerCase().startsWith(search.toLowerCase()+"_")) {
                    if(CSource.validFile(file.getAbsolutePath())) {
                        // The preference is read again for each matching file, and any value other
                        // than the two filter names keeps every valid file.
                        String viewPref = CPrefs.getStringPref("viewtype");
                        //Filter image/video by file extension
                        if(viewPref.equalsIgnoreCase("Images Only")) {
                            if(CSource.isImage(fname)) {
                                filenames.addElement(fname);
                            }
                        } else if(viewPref.equalsIgnoreCase("Videos Only")) {
                            if(CSource.isVideo(fname)) {
                                filenames.addElement(fname);
                            }
                        } else {
                            filenames.addElement(fname);
                        }
                    }
                }
            }
        }
        
        return filenames;
    }
    
    public static String currentDateFolder() {
        String dformat = CPrefs.getStringPref("datefolderformat");
        // Not Set! marks an unset preference and is replaced by yyyyMMdd, which gives eight
        // digits: year, month, day.
        if(dformat.equalsIgnoreCase("Not Set!")) {
            dformat = "yyyyMMdd";
        }
       
        Date date = new Date();
        DateFormat formatter = new SimpleDateFormat(dformat);
        return formatter.format(date);
    }
    
    public static String getGMTTime(int secondsOffset) {
        Calendar cal = Calendar.getInstance();
        // The offset is in seconds, so 900 gives a time fifteen minutes ahead, formatted in GMT
        // with US day and month names in the HTTP date layout.
        cal.add(Calendar.SECOND, secondsOffset);
        Date expiryDate = new Date(cal.getTimeInMillis());
        DateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(expiryDate);
    }

    public static int getRandomNumber() {
        int max = 999999999;
        Random rand = new Random();
        // nextInt excludes its bound, so results run from 0 to 999999998.
        return rand.nextInt(max);
    }

    public static String getFileContents(String filepath) {

        String response = null;
        try {
            File file = new File(filepath);
            try (FileInputStream fis = new FileInputStream(file)) {
                // The buffer is sized from the file length in bytes, filled by one read and
                // decoded as UTF-8; any exception is logged and null is returned.
                byte[] encoded = new byte[(int) file.length()];
                fis.read(encoded);
                response = new String(encoded, "UTF-8");
            }
        } catch(Exception ex) {
            CLog.log("CFile.getFileContents Error: " + ex.toString());
            CLog.logStackTrace(ex);
        }
        return response;
    }
}
