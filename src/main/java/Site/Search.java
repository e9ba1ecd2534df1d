/*
 * Builds the HTML search page. The "scan" action returns the header and scan template through
 * sendScan. Any other action searches the search folder, or only today's dated subfolder when
 * "searchtoday" is "true", for the "search" query. It renders one box per hit, then adds the
 * results or no-results template, the footer and an optional timeout script. Each box gets a
 * random id that ties its thumbnail, flag label and hidden fullscreen view together for the page
 * scripts showimage, hideimage, markImage and unmarkImage. Media links point at the /images/image
 * and /images/video actions, with the path in the "filename" query variable.
 */
package Site;

import Common.CFile;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;
import Common.CXml;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Search 
{
    public static void go(final Request request, final Response response)
    {
        final String action = CNetwork.getAction(request.getPath());
        final String search = CNetwork.getQuery("search", request);
        if (action.equalsIgnoreCase("scan"))
        {
            String data = CSource.getSiteSource("header.html");
            data += CSource.getSiteSource("scan.html");
            CNetwork.sendScan(response, data, "text/html", 200);
        }
        else
        {
            String data = CSource.getSiteSource("header.html");
            String searchFolder = CPrefs.getStringPref("searchfolder");
            String sf = null;
            // searchbase prefixes each hit with today's folder when only that folder is searched.
            // This keeps every name relative to the search folder, which is how Images resolves
            // "filename".
            String searchbase = "";
            if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true"))
            {
                searchbase = CFile.currentDateFolder() + "/";
                sf = searchFolder + "/" + CFile.currentDateFolder() + "/";
            }
            else
            {
                sf = searchFolder + "/";
            }
            CLog.log("Searching for " + search + " in " + sf);
            // The raw list model holds names that are cast to String one by one below.
            final DefaultListModel images = CFile.searchFolder(sf, search);
            if (images.size() > 0)
            {
                for (int i=0;i<images.size();i++)
                {
                    data += imageBox(searchbase + (String) images.getElementAt(i));
                }
                data += CSource.getSiteSource("search.html");
            }
            else
            {
                data += CSource.getSiteSource("search-no-results.html");
            }            
            data += CSource.getFooter();
            final String timeout = CPrefs.getStringPref("timeout");
            // No script is added for "0", an empty value or "Not Set!". A value of "30" appends
            // startTimeout(30).
            if ((!timeout.equalsIgnoreCase("0")) && (timeout.length() > 0) && (!timeout.equalsIgnoreCase("Not Set!")))
            {
                data += setTimeout(timeout);
            }
            CNetwork.send(response, data, 200);
        }
    }
    
    private static String imageBox(final String filepath)
    {
        // The id is reused as the fullscreen div's id, as "icon"+id for the thumbnail flag label,
        // as "full"+id for the fullscreen flag label and as "video"+id for the fullscreen player.
        final int id = CFile.getRandomNumber();
        final boolean marked = CXml.fileMarked(filepath);
        String s = "<div class=\"imgBox\">";
        final String contentType = CSource.getContentType(filepath);
        // Types starting with "video" get a player; everything else is rendered as an image.
        if (contentType.startsWith("video"))
        {
            s += getVideoContent(filepath, id, contentType, marked);
        }
        else
        {
            s += getImageContent(filepath, id, contentType, marked);
        }
        s += "</div>";
        return s;
    }

    private static String getVideoContent(final String filepath, final int id, final String contentType, final boolean marked)
    {
        String s = "";
        try
        {
            // The poster URL appends ".jpg" to both the file name and the filename variable. For
            // "clip.mp4" it therefore requests a separate image "clip.mp4.jpg" beside the video
            // through the image action.
            s += "<video class=\"videoIcon\" onclick=\"showimage(" + id + ")\" poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename=" + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";
            // URLEncoder applies form encoding, so a space in the path becomes "+" in the query.
            s += "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" type=\"" + contentType + "\">";
            s += "</video>";
            s += "<div class=\"imagedata\"><div class=\"flaglabel\" id=\"icon" + id + "\">";
            if (marked)
            {
                s += "<img src=\"/images/flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + URLEncoder.encode(filepath, "UTF-8") + "','" + id + "')\">";
            }
            else
            {
                s += "<img src=\"/images/flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + URLEncoder.encode(filepath, "UTF-8") + "','" + id + "')\">"; 
            }
            s += "</div>";
            // The visible name goes through escapeHtml; only text content is escaped here, not
            // attribute values.
            s += escapeHtml(CSource.getFilename(filepath));
            s += "</div></div>";

            s += "<div class=\"fullscreen\" id=\"" + id + "\">";
            // Closing calls pausevid before hideimage so playback stops when the overlay is
            // hidden.
            s += 	" <div class=\"fullscreenbutton\">\n" + 
                                "     <button class=\"buttonSmallLight\" onclick=\"pausevid(" + id + ");hideimage(" + id + ")\">Close</button>\n" + 
                                " </div>";
            s += "<video class=\"fullscreenvideo\" id=\"video" + id + "\" controls poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename=" + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";
            s += "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" type=\"" + contentType + "\">";
            s += "</video>";
            s += "<div class=\"fullscreenimagedata\"><div class=\"flaglabel\" id=\"full" + id + "\">";
            if (marked)
            {
                s += "<img src=\"/images/flag-on.png\" class=\"fullscreenflagimg\" onclick=\"unmarkImage('" + URLEncoder.encode(filepath, "UTF-8") + "','" + id + "')\">";
            }
            else
            {
                s += "<img src=\"/images/flag-off.png\" class=\"fullscreenflagimg\" onclick=\"markImage('" + URLEncoder.encode(filepath, "UTF-8") + "','" + id + "')\">"; 
            }
            s += "</div>";
            s += escapeHtml(CSource.getFilename(filepath));
            s += "</div></div>";
        }
        catch (UnsupportedEncodingException ex)
        {
            CLog.logStackTrace(ex);
        }
        return s;
    }

    private static String getImageContent(final String filepath, final int id, final String contentType, final boolean marked)
    {
        String s = "";
        try
        {
            // The CSS image-orientation: from-image asks the browser to apply the file's embedded
            // orientation to the thumbnail.
            s += "<img class=\"imgIcon\" style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" onclick=\"showimage(" + id + ")\">";
            s += "<div class=\"imagedata\"><div class=\"flaglabel\" id=\"icon" + id + "\">";
            if (marked)
            {
                s += "<img src=\"/images/flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + URLEncoder.encode(filepath, "UTF-8") + "','" + id + "')\">";
            }
            else
            {
                s += "<img src=\"/images/flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + URLEncoder.encode(filepath, "UTF-8") + "','" + id + "')\">"; 
            }
            s += "</div>";
            s += escapeHtml(CSource.getFilename(filepath));
            s += "</div></div>";

            s += "<div class=\"fullscreen\" id=\"" + id + "\">";
            s += 	" <div class=\"fullscreenbutton\">\n" + 
                                "     <button class=\"buttonSmallLight\" onclick=\"hideimage(" + id + ")\">Close</button>\n" + 
                                " </div>";
            s += "<img class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            // Clicking the fullscreen image closes it, just as the Close button does.
            s += "\" onclick=\"hideimage(" + id + ")\">";
            s += "<div class=\"fullscreenimagedata\"><div class=\"flaglabel\" id=\"full" + id + "\">";
            if (marked)
            {
                s += "<img src=\"/images/flag-on.png\" class=\"fullscreenflagimg\" onclick=\"unmarkImage('" + URLEncoder.encode(filepath, "UTF-8") + "','" + id + "')\">";
            }
            else
            {
                s += "<img src=\"/images/flag-off.png\" class=\"fullscreenflagimg\" onclick=\"markImage('" + URLEncoder.encode(filepath, "UTF-8") + "','" + id + "')\">"; 
            }
            s += "</div>";
            s += escapeHtml(CSource.getFilename(filepath));
            s += "</div></div>";
        }
        catch (UnsupportedEncodingException ex)
        {
            CLog.logStackTrace(ex);
        }
        return s;
    }

    /**
     * The timeout value is inserted verbatim as the argument of startTimeout.
     */
    private static String setTimeout(final String timeout)
    {
        return "<script type=\"text/JavaScript\">startTimeout(" + timeout + ");</script>";
    }

    /**
     * "&" is replaced first so that the entities added afterwards are not escaped again. For
     * example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(final String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
