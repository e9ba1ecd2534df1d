package Site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Common.CNetwork;
import Common.RequestObject;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the server as main does, on a free port, with settings and pictures written to target/. */
public class SiteWorkerTest
{
    /**
     * Relative to the working directory, the same place settings.properties is written, so "../"
     * names below land in the working directory itself.
     */
    private static final File PHOTOS = new File("photos").getAbsoluteFile();
    /**
     * Filled with the bytes 0 to 99 at start, so a byte range of the video can be checked against
     * a slice of this array.
     */
    private static final byte[] VIDEO = new byte[100];
    /**
     * Holds an apostrophe, HTML tags, an accented letter and a surrogate-pair emoji, to test HTML
     * escaping and URL encoding of file names.
     */
    private static final String ODD_NAME = "ABC_it's <i>\u00e9\ud83d\ude00.jpg";
    /**
     * Set once in start and used both for settings and for every request URL.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception
    {
        // Deleting the folder first keeps flag files or pictures from an earlier run out of the
        // search results; it needs an rm command on the machine.
        final ProcessBuilder rm = new ProcessBuilder("rm", "-rf", PHOTOS.getPath());
        rm.start().waitFor();
        // Formatted with the same pattern written to datefolderformat, so the today folder matches
        // the one the server looks for.
        final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        new File(PHOTOS, "sub").mkdirs();
        new File(PHOTOS, today).mkdirs();
        // Orientation 6 means a quarter turn clockwise, so ABC_1.jpg should come back 4 wide and 8
        // high.
        Files.write(new File(PHOTOS, "ABC_1.jpg").toPath(), jpegWithOrientation(6));
        for (int i = 0; i < VIDEO.length; i++)
        {
            VIDEO[i] = (byte) i;
        }
        Files.write(new File(PHOTOS, "ABC_2.mp4").toPath(), VIDEO);
        // Non-matches and traps: ABC_9.xml is not a picture, ABCD_1 and XYZ_1 do not match the ABC
        // code, TOD_1 is only seen with the today search, and ../secret.jpg lies outside the
        // search folder. All get the video bytes, so none is a readable image.
        for (final String name : new String[] {"sub/ABC_3.png", "ABC_9.xml", "ABCD_1.jpg", "XYZ_1.jpg", today + "/TOD_1.jpg", "../secret.jpg", ODD_NAME})
        {
            Files.write(new File(PHOTOS, name).toPath(), VIDEO);
        }
        // Lies outside the search folder and says marked, so ismarked on ../outside.jpg must still
        // answer FALSE.
        Files.write(new File(PHOTOS, "../outside.xml").toPath(), "<data><marked>true</marked></data>".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind that number.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // Must be written before main, which reads serverport from the file.
        settings("All", "false");
        SiteWorker.main(new String[0]);
    }

    @Before
    public void defaults() throws IOException
    {
        // Some tests switch the view type or today search, and this resets them so test order
        // doesn't matter.
        settings("All", "false");
    }

    private static void settings(final String viewtype, final String searchtoday) throws IOException
    {
        // timeout=30 is checked later as startTimeout(30) on the search page.
        final String text = "serverport=" + port + "\nsearchfolder=" + PHOTOS.getPath() + "\nsearchtoday=" + searchtoday
                + "\ndatefolderformat=yyyyMMdd\nviewtype=" + viewtype + "\ntimeout=30\n";
        Files.write(new File("settings.properties").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** An 8x4 JPEG, white on its left half, with an EXIF orientation tag. */
    private static byte[] jpegWithOrientation(final int orientation) throws IOException
    {
        final BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 4, 4);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        final byte[] jpg = out.toByteArray();
        // Bytes 0-1 are the start marker and 2-3 the APP0 marker; bytes 4-5 are its big-endian
        // length, which counts the length field but not the marker, so a length of 16 puts the
        // segment end at 4 + 16 = 20.
        final int app0End = 4 + ((jpg[4] & 0xff) << 8 | (jpg[5] & 0xff));
        final byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The EXIF segment is spliced in right after APP0, ahead of the image data, with the
        // orientation argument inside it.
        result.write(jpg, 0, app0End);
        result.write(exif);
        result.write(jpg, app0End, jpg.length - app0End);
        return result.toByteArray();
    }

    private static HttpURLConnection get(final String path, final String range) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // A five second read limit makes a hung server fail the test instead of blocking it.
        connection.setReadTimeout(5000);
        if (range != null)
        {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(final HttpURLConnection connection) throws IOException
    {
        // HttpURLConnection throws from getInputStream for 400 and above, so error pages are read
        // from getErrorStream.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            return in.readAllBytes();
        }
    }

    private static String text(final String path) throws IOException
    {
        return new String(body(get(path, null)), StandardCharsets.UTF_8);
    }

    private static int code(final String path) throws IOException
    {
        // Only the status line is needed, so the body is never read.
        return get(path, null).getResponseCode();
    }

    @Test
    public void statusPageShowsVersionAndPort() throws IOException
    {
        for (final String path : new String[] {"/", "/STATUS"})
        {
            final String page = text(path);
            // Both the root path and an upper-case controller must give the status page with the
            // version, the port in a table cell and the loopback address.
            assertTrue(page.contains("1.2.0") && page.contains("<td>" + port + "</td>") && page.contains("127.0.0.1"));
        }
    }

    @Test
    public void scanPageSendsScannerHeader() throws IOException
    {
        final HttpURLConnection connection = get("/search/scan", null);
        // The scan page must carry the scanner header with the value "Start" and a form field
        // named search.
        assertEquals("Start", connection.getHeaderField("PhotoTouch-Plus-Scanner"));
        assertTrue(new String(body(connection), StandardCharsets.UTF_8).contains("name=\"search\""));
    }

    @Test
    public void searchListsFilesStartingWithCodeInSubfolders() throws IOException
    {
        final String page = text("/search?search=abc");
        // The filename parameter is URL-encoded, so the '/' in sub/ABC_3.png appears as %2F.
        assertTrue(page.contains("filename=ABC_1.jpg") && page.contains("filename=ABC_2.mp4") && page.contains("filename=sub%2FABC_3.png"));
        assertFalse(page.contains("ABCD_1") || page.contains("XYZ_1") || page.contains("ABC_9") || page.contains("TOD_1"));
        assertTrue(page.contains("startTimeout(30)") && page.contains("markImage('sub%2FABC_3.png'"));
        // The name must show HTML-escaped in text, URL-encoded in the markImage call, and never as
        // a raw <i> tag.
        assertTrue(page.contains(">ABC_it's &lt;i&gt;\u00e9\ud83d\ude00.jpg<") && page.contains("markImage('ABC_it%27s+%3Ci%3E%C3%A9") && !page.contains("<i>"));
        assertTrue(text("/search?search=nothing").contains("No photos or videos were found"));
    }

    @Test
    public void viewtypeKeepsOnlyImagesOrOnlyVideos() throws IOException
    {
        // "Images Only" and "Videos Only" each keep one kind of file out of the same search.
        settings("Images Only", "false");
        String page = text("/search?search=abc");
        assertTrue(page.contains("ABC_1.jpg") && !page.contains("ABC_2.mp4"));
        settings("Videos Only", "false");
        page = text("/search?search=abc");
        assertTrue(!page.contains("ABC_1.jpg") && page.contains("ABC_2.mp4"));
    }

    @Test
    public void searchTodayLooksInTheDateFolder() throws IOException
    {
        // With searchtoday on, only the today folder is searched, so the ABC files in the top
        // folder are no longer found.
        settings("All", "true");
        final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(text("/search?search=tod").contains("filename=" + today + "%2FTOD_1.jpg"));
        assertTrue(text("/search?search=abc").contains("No photos or videos were found"));
    }

    @Test
    public void imageIsTurnedUprightFromExif() throws IOException
    {
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(body(get("/images/image/ABC_1.jpg?filename=ABC_1.jpg", null))));
        // The 8x4 picture with orientation 6 must come back turned to 4x8.
        assertEquals(4, image.getWidth());
        assertEquals(8, image.getHeight());
        // After a clockwise quarter turn the white left half lies on top, so a pixel near the top
        // is bright and one near the bottom dark.
        assertTrue((image.getRGB(2, 1) & 0xff) > 200 && (image.getRGB(2, 6) & 0xff) < 50);
        // ABC_3.png holds no real image, and its bytes must still come back unchanged.
        assertArrayEquals(VIDEO, body(get("/images/image/ABC_3.png?filename=sub/ABC_3.png", null)));
    }

    @Test
    public void filesOutsideTheSearchFolderAreRefused() throws IOException
    {
        // Without a filename parameter, or with one climbing out of the search folder, image and
        // video requests get 404.
        assertEquals(404, code("/images/image/x.jpg"));
        assertEquals(404, code("/images/image/x.jpg?filename=../secret.jpg"));
        assertEquals(404, code("/images/video/x.mp4?filename=../secret.jpg"));
        // Marking a file outside the folder must not create its flag file beside it.
        text("/images/mark?filename=../secret.jpg");
        assertFalse(new File(PHOTOS.getParentFile(), "secret.xml").exists());
        assertEquals("FALSE", text("/images/ismarked?filename=../outside.jpg"));
    }

    @Test
    public void videoIsServedInByteRanges() throws IOException
    {
        // Range ends are inclusive, so bytes=2-5 gives four bytes, indices 2 to 5, and a
        // Content-Range total of 100.
        HttpURLConnection connection = get("/images/video/ABC_2.mp4?filename=ABC_2.mp4", "bytes=2-5");
        assertArrayEquals(Arrays.copyOfRange(VIDEO, 2, 6), body(connection));
        assertEquals("bytes 2-5/100", connection.getHeaderField("Content-Range"));
        // An open range runs to the last byte: bytes=95- gives indices 95 to 99.
        connection = get("/images/video/ABC_2.mp4?filename=ABC_2.mp4", "bytes=95-");
        assertArrayEquals(Arrays.copyOfRange(VIDEO, 95, 100), body(connection));
        assertEquals("bytes 95-99/100", connection.getHeaderField("Content-Range"));
    }

    @Test
    public void markWritesTheFlagFileAndUnmarkClearsIt() throws IOException
    {
        // The flag file is the picture's name with .xml in the same subfolder, so sub/ABC_3.png is
        // flagged by sub/ABC_3.xml.
        assertEquals("OK", text("/images/mark?filename=sub/ABC_3.png"));
        assertTrue(new File(PHOTOS, "sub/ABC_3.xml").exists());
        assertEquals("TRUE", text("/images/ismarked?filename=sub/ABC_3.png"));
        // Once marked, the search page offers unmarkImage for that file instead of markImage.
        assertTrue(text("/search?search=abc").contains("unmarkImage('sub%2FABC_3.png'"));
        assertEquals("OK", text("/images/unmark?filename=sub/ABC_3.png"));
        assertEquals("FALSE", text("/images/ismarked?filename=sub/ABC_3.png"));
        assertEquals("FALSE", text("/images/ismarked?filename=ABC_1.jpg"));
        // ABC_9.xml exists but holds the video bytes, not a marked value, so ABC_9.jpg still
        // counts as unmarked.
        assertEquals("FALSE", text("/images/ismarked?filename=ABC_9.jpg"));
    }

    @Test
    public void backgroundAndBannerAreTheDemoOnesWithoutALicence() throws IOException
    {
        // CKeys.validKey always returns false, so both images must match the demo assets byte for
        // byte.
        try (InputStream background = SiteWorker.class.getResourceAsStream("/assets/Bamboo_web_BG_demo.jpg");
            InputStream banner = SiteWorker.class.getResourceAsStream("/assets/Bamboo_web_banner_demo.png"))
        {
            assertArrayEquals(background.readAllBytes(), body(get("/images/background", null)));
            assertArrayEquals(banner.readAllBytes(), body(get("/images/banner", null)));
        }
    }

    @Test
    public void assetsAreServedAndUnknownPagesGet404() throws IOException
    {
        // Names other than the reserved image routes are served from the assets with their content
        // type, and an unknown asset gets 404.
        final HttpURLConnection connection = get("/images/Flag-On.png", null);
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        assertEquals(404, code("/images/nothing.png"));
        assertEquals(404, code("/nowhere"));
        // An unknown controller gets the error page, whose body contains "Error 404".
        assertTrue(text("/nowhere").contains("Error 404"));
    }

    @Test
    public void sendGetRequestFillsTheRequestObject() throws IOException
    {
        final RequestObject ro = new RequestObject();
        ro.url = "http://127.0.0.1:" + port + "/status";
        CNetwork.sendGetRequest(ro);
        assertEquals(200, ro.statusCode);
        // The same requestStatus is expected after the 200 here and after the 500 below, while
        // statusCode carries the HTTP code.
        assertEquals(2, ro.requestStatus);
        assertTrue(ro.response.contains("1.2.0"));
        ro.url = "http://127.0.0.1:" + port + "/nowhere";
        CNetwork.sendGetRequest(ro);
        assertEquals(404, ro.statusCode);
        assertTrue(ro.response.contains("Error 404"));
        // A JDK HttpServer on a free loopback port answers every request with 500 and no body, to
        // check how sendGetRequest records a server error.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(500, 0); exchange.close(); });
        server.start();
        ro.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        CNetwork.sendGetRequest(ro);
        server.stop(0);
        assertEquals(500, ro.statusCode);
        assertEquals(2, ro.requestStatus);
    }
}
