/*
 * Maps file names to content types, picks out the photo and video files a search may list, splits
 * '/'-separated paths, and loads templates and assets from the class path. For pictures it reads
 * the EXIF orientation and redraws the image turned upright, so getRotation's degrees feed
 * rotateImage. Any read failure is logged and becomes 0 or null rather than an exception.
 */
package Common;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

public class CSource {

    /**
     * Content type by extension, ignoring case; null for any other file.
     */
    public static String getFileTypeFromExtension(String name) {
        // Only the text after the last dot counts, so "a.tar.gz" yields "gz" and gives null, and a
        // name with no dot gives null at once.
        int dot = name.lastIndexOf('.');
        if(dot < 0) {
            return null;
        }
        // Lower-casing lets "IMG.JPG" match "jpg" and give "image/jpeg"; a trailing dot leaves an
        // empty extension, which falls to default.
        switch(name.substring(dot + 1).toLowerCase()) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "mp4":
            case "m4v":
                return "video/mp4";
            case "mov":
                return "video/quicktime";
            default:
                return null;
        }
    }

    public static String getContentType(String path) {
        // The type comes only from the extension of path; the file itself is never opened.
        return getFileTypeFromExtension(path);
    }

    public static boolean isImage(String name) {
        String type = getFileTypeFromExtension(name);
        return type != null && type.startsWith("image/");
    }

    public static boolean isVideo(String name) {
        String type = getFileTypeFromExtension(name);
        return type != null && type.startsWith("video/");
    }

    /**
     * A regular file that is an image or a video, so folders and .xml flag files are never listed.
     */
    public static boolean validFile(String path) {
        // isFile is false for a missing path as well as a folder, so a name that only looks like a
        // photo is still refused.
        return new File(path).isFile() && (isImage(path) || isVideo(path));
    }

    public static String getFilename(String path) {
        // With no '/', lastIndexOf gives -1 and the whole path is returned; "sub/ABC_3.png" gives
        // "ABC_3.png".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getBaseName(String path) {
        String filename = getFilename(path);
        // Only the last dot is cut, so "sub/ABC_3.png" gives "ABC_3" and "a.b.jpg" gives "a.b".
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? filename : filename.substring(0, dot);
    }

    public static String getFileDirectory(String path) {
        int slash = path.lastIndexOf('/');
        // "sub/ABC_3.png" gives "sub"; a bare file name gives "", meaning the folder it is
        // resolved against.
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * The text of the template site/name on the class path.
     */
    public static String getSiteSource(String name) {
        // The leading '/' makes the name absolute from the class path root rather than relative to
        // this class's package.
        return CFile.convertStreamToString(CSource.class.getResourceAsStream("/site/" + name));
    }

    public static String getFooter() {
        return getSiteSource("footer.html");
    }

    /**
     * The class path resource assets/name, or null when there is none.
     */
    public static InputStream getAssetInputStream(String name) {
        return CSource.class.getResourceAsStream("/assets/" + name);
    }

    /**
     * The caller owns the returned stream and must close it; null means the file could not be
     * opened.
     */
    public static InputStream getPublicInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch(Exception ex) {
            CLog.log("CSource.getPublicInputStream Error: " + ex.toString());
            return null;
        }
    }

    /**
     * Degrees to turn the picture clockwise, from its EXIF orientation; 0 when there is none or
     * the file can't be read.
     */
    public static int getRotation(String path) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new File(path));
            ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            // A file with no EXIF block, or one without the orientation tag, falls through to 0.
            if(exif != null && exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                // Values 3, 6 and 8 are the plain turns; the mirrored orientations and any other
                // value give 0, so such pictures are sent as stored.
                switch(exif.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
        } catch(Exception ex) {
            CLog.passiveLog("CSource.getRotation: " + ex.toString());
        }
        return 0;
    }

    /**
     * The picture turned clockwise by degrees, as an RGB image; null when it can't be read.
     */
    public static BufferedImage rotateImage(File file, int degrees) {
        try {
            BufferedImage source = ImageIO.read(file);
            int width = source.getWidth();
            int height = source.getHeight();
            // For 90 or 270 the sides swap: an 8x4 picture becomes 4x8. Any other angle keeps the
            // size, so only multiples of 90 fit the canvas.
            boolean quarter = degrees == 90 || degrees == 270;
            int newWidth = quarter ? height : width;
            int newHeight = quarter ? width : height;
            // TYPE_INT_RGB has no alpha, so transparent areas of a PNG come out opaque.
            BufferedImage rotated = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
            AffineTransform transform = new AffineTransform();
            // The rotation is added first but acts last: each point is first shifted by the
            // translate below, then turned about the new canvas centre.
            transform.rotate(Math.toRadians(degrees), newWidth / 2.0, newHeight / 2.0);
            // The shift moves the source centre onto the canvas centre; for 8x4 at 90 it is (-2,
            // 2), taking centre (4, 2) to (2, 4), so turning about (2, 4) fills the 4x8 canvas
            // exactly.
            transform.translate((newWidth - width) / 2.0, (newHeight - height) / 2.0);
            Graphics2D g = rotated.createGraphics();
            g.drawImage(source, transform, null);
            g.dispose();
            return rotated;
        } catch(Exception ex) {
            CLog.logStackTrace(ex);
            return null;
        }
    }
}
