/*
 * Renders the status page by filling the clientip, appversion (fixed at "1.2.0"), serverport and
 * serverip placeholders in the status template, then wraps it with the header and footer.
 */
package Site;

import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Status
{
    public static void go(final Request request, final Response response)
    {
        String data = CSource.getSiteSource("header.html");
        String status = CSource.getSiteSource("status.html");
        // Fills the template with the caller's numeric IP address.
        status = SiteWorker.replaceContent("clientip", request.getClientAddress().getAddress().getHostAddress(), status);
        status = SiteWorker.replaceContent("appversion", "1.2.0", status);
        status = SiteWorker.replaceContent("serverport", CPrefs.getStringPref("serverport"), status);
        status = SiteWorker.replaceContent("serverip", CNetwork.getIPAddress(), status);
        data += status;
        data += CSource.getFooter();
        CNetwork.send(response, data, 200);
    }
}
