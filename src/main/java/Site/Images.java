/*
 * Answers the image route, with the sub-action taken from the request path and compared
 * case-insensitively, in order. It streams bundled assets, a configured background or banner,
 * photos or videos under the "searchfolder" preference, or handles mark, unmark and ismarked
 * through a sidecar XML file beside each media file. Every "filename" value is joined as
 * searchfolder + "/" + filename, and insideSearchFolder is consulted before media is read or marks
 * are written. Any unmatched action is treated as the name of a bundled asset.
 */
package Site;

import Common.CFile;
import Common.CKeys;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;
import Common.CXml;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Images
{
    public static void go(final Request request, final Response response)
    {
        final String action = CNetwork.getAction(request.getPath());
        if (action.equalsIgnoreCase("background"))
        {
            final String backgroundPath = CPrefs.getStringPref("background");
            // Without a valid key the demo variant is sent and the preference is ignored.
            if (!CKeys.validKey())
            {
                CNetwork.sendFileStream(response, CSource.getAssetInputStream("Bamboo_web_BG_demo.jpg"), "image/jpg", 200, true);
            }
            else
            {
                // The stored value "Not Set!" means no custom image was chosen, so the bundled
                // default is sent instead.
                if (backgroundPath.equalsIgnoreCase("Not Set!"))
                {
                    CNetwork.sendFileStream(response, CSource.getAssetInputStream("Bamboo_web_BG.jpg"), "image/jpg", 200, true);
                }
                else
                {
                    final InputStream is = CSource.getPublicInputStream(backgroundPath);
                    CNetwork.sendFileStream(response, is, CSource.getContentType(backgroundPath), 200, true);
                }
            }
        }
        else if (action.equalsIgnoreCase("banner"))
        {
            final String bannerPath = CPrefs.getStringPref("banner");
            if (!CKeys.validKey())
            {
                CNetwork.sendFileStream(response, CSource.getAssetInputStream("Bamboo_web_banner_demo.png"), "image/png", 200, true);
            }
            else
            {
                if (bannerPath.equalsIgnoreCase("Not Set!"))
                {
                    CNetwork.sendFileStream(response, CSource.getAssetInputStream("Bamboo_web_banner.png"), "image/png", 200, true);
                }
                else
                {
                    final InputStream is = CSource.getPublicInputStream(bannerPath);
                    CNetwork.sendFileStream(response, is, CSource.getContentType(bannerPath), 200, true);
                }
            }
        }
        else if (action.equalsIgnoreCase("image"))
        {  
            final String filepath = CNetwork.getVariable("filename", request);
            // For example, searchfolder "/photos" and filename "2020/a.jpg" give
            // "/photos/2020/a.jpg", which is accepted. A name such as "../x" resolves outside the
            // folder and gets a 404, as does a missing variable.
            if (filepath == null || !insideSearchFolder(CPrefs.getStringPref("searchfolder") + "/" + filepath))
            {
                ErrorPage.go(404, request, response);
            }
            else
            {
                final String fullpath = CPrefs.getStringPref("searchfolder") + "/" + filepath;
                String filetype = CSource.getContentType(fullpath);
                // An unknown type falls back to the generic binary type, so the response always
                // carries some content type.
                if (filetype == null)
                {
                    filetype = "application/octet-stream";
                }
                // A nonzero rotation means the image is decoded, rotated and sent as a
                // BufferedImage. With zero rotation the file bytes are streamed unchanged.
                final int rotation = CSource.getRotation(fullpath);
                if (rotation != 0)
                {
                    final File sourceFile = new File(fullpath);
                    final BufferedImage bi = CSource.rotateImage(sourceFile, rotation);
                    CNetwork.sendFileStream(response, bi, filetype, 200, true);
                }
                else
                {
                    CNetwork.sendFileStream(response, CSource.getPublicInputStream(fullpath), filetype, 200, true);
                }
            }
        }
        else if (action.equalsIgnoreCase("video"))
        {
            final String vfilepath = CNetwork.getVariable("filename", request);
            if (vfilepath == null || !insideSearchFolder(CPrefs.getStringPref("searchfolder") + "/" + vfilepath))
            {
                ErrorPage.go(404, request, response);
            }
            else
            {
                final File vfile = new File(CPrefs.getStringPref("searchfolder") + "/" + vfilepath);
                final long filelength = vfile.length();
                final String vfullpath = CPrefs.getStringPref("searchfolder") + "/" + vfilepath;
                final String vfiletype = CSource.getContentType(vfullpath);
                // Unlike the image branch, this call passes the file length and the request to the
                // longer sendFileStream overload.
                CNetwork.sendFileStream(response, CSource.getPublicInputStream(vfullpath), vfiletype, 200, true, filelength, request);
            }
        }
        else if (action.equalsIgnoreCase("mark"))
        {
            final String markpath = CNetwork.getVariable("filename", request);
            createMarkedFile(markpath, "true");
            // "OK" is sent even when createMarkedFile returned early for a path outside the search
            // folder.
            CNetwork.sendData(response, "OK", "text/plain", 200);  
            CLog.log("Marking " + markpath);
        }
        else if (action.equalsIgnoreCase("unmark"))
        {
            final String unmarkpath = CNetwork.getVariable("filename", request);
            createMarkedFile(unmarkpath, "false");
            CNetwork.sendData(response, "OK", "text/plain", 200);
            CLog.log("Unmarking " + unmarkpath);
        }
        else if (action.equalsIgnoreCase("ismarked"))
        {
            final String checkpath = CNetwork.getVariable("filename", request);
            // A path outside the folder answers "FALSE" without consulting the XML data.
            // CXml.fileMarked receives the relative name.
            if (insideSearchFolder(CPrefs.getStringPref("searchfolder") + "/" + checkpath) && CXml.fileMarked(checkpath))
                CNetwork.sendData(response, "TRUE", "text/plain", 200);
            else
                CNetwork.sendData(response, "FALSE", "text/plain", 200);
        }
        else
        {
            // Fallback for static assets: an action of "Flag-On.png" looks up "flag-on.png", and
            // its content type comes from the extension. A missing asset yields a 404.
            final String filename = action.toLowerCase();
            final String contentType = CSource.getFileTypeFromExtension(filename);
            final InputStream is = CSource.getAssetInputStream(filename);
            if (is == null)
            {
                ErrorPage.go(404, request, response);
            }
            else
            {
                CNetwork.sendFileStream(response, is, contentType, 200, true);
            }
        }
    }

    /**
     * Writes the mark into "<searchfolder>/<dir>/<basename>.xml", where dir and basename are
     * derived from the given relative file name.
     */
    private static void createMarkedFile(String filename, String marked)
    {
        final String xmlname = CSource.getBaseName(filename) + ".xml";
        final String dir = CSource.getFileDirectory(filename);
        final String xmlPath = CPrefs.getStringPref("searchfolder") + "/" + dir + "/" + xmlname;
        // Sidecar paths that resolve outside the search folder are ignored silently.
        if (!insideSearchFolder(xmlPath))
        {
            return;
        }
        final File xmlFile = new File(xmlPath);
        if (xmlFile.exists())
        {
            String oldXml = CFile.getFileContents(xmlPath);
            String newXml = CXml.updateXMLFile(oldXml, "marked", 0, marked);
            // When updateXMLFile returns null for the existing file, its content is replaced by a
            // freshly generated marked document.
            if (newXml == null)
            {
                final String xmldata = CXml.generateMarkedXML(marked);
                CXml.saveDataFile(xmlPath, xmldata);
            }
            else
            {
                CXml.saveDataFile(xmlPath, newXml);
            }
        }
        else
        {
            final String xmldata = CXml.generateMarkedXML(marked);
            CXml.saveDataFile(xmlPath, xmldata);
        }
    }

    /**
     * Canonical forms resolve ".." and symbolic links before comparing. Path.startsWith matches
     * whole name components, so "/photos2/a" is not inside "/photos". Any IOException counts as
     * outside.
     */
    private static boolean insideSearchFolder(final String path)
    {
        try
        {
            final File base = new File(CPrefs.getStringPref("searchfolder") + "/").getCanonicalFile();
            final File target = new File(path).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        }
        catch (IOException ex)
        {
            return false;
        }
    }
}
