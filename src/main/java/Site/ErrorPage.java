/*
 * Builds an error page from the header, error and footer templates and sends it with the given
 * HTTP status.
 */
package Site;

import Common.CNetwork;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class ErrorPage
{
    public static void go(final int code, final Request request, final Response response)
    {
        String data = CSource.getSiteSource("header.html");
        // Each {errorcode} in the error template becomes the number, e.g. 404 gives a page showing
        // 404.
        data += SiteWorker.replaceContent("errorcode", String.valueOf(code), CSource.getSiteSource("error.html"));
        data += CSource.getFooter();
        CNetwork.send(response, data, code);
    }
}
