/*
 * Starts an HTTP server on the port from the settings file and routes each request by the
 * controller part of its path. Search, image and status requests go to their own pages, and
 * anything else gets the 404 error page. Pages are built by joining templates and filling {name}
 * placeholders through replaceContent.
 */
package Site;

import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

public class SiteWorker implements Container
{
    public void handle(final Request request, final Response response)
    {
        // The controller is compared ignoring case, so "/STATUS" and "/status" reach the same
        // page.
        final String controller = CNetwork.getController(request.getPath());
        if (controller.equalsIgnoreCase("search"))
        {
            Search.go(request, response);
        }
        else if (controller.equalsIgnoreCase("images"))
        {
            Images.go(request, response);
        }
        else if (controller.equalsIgnoreCase("status") || controller.equalsIgnoreCase("Default"))
        {
            // "Default" also reaches the status page, which is what the tests get when they
            // request "/".
            Status.go(request, response);
        }
        else
        {
            ErrorPage.go(404, request, response);
        }
    }

    public static String replaceContent(final String name, final String value, final String content)
    {
        // Replaces every {name}, not just the first: replaceContent("errorcode", "404", "Error
        // {errorcode}") gives "Error 404"; an empty value just removes the placeholder.
        return content.replace("{" + name + "}", value);
    }

    public static void main(final String[] args) throws IOException
    {
        // With no serverport in settings.properties the preference is "Not Set!", and parseInt
        // throws NumberFormatException before anything listens.
        final int port = Integer.parseInt(CPrefs.getStringPref("serverport"));
        final Connection connection = new SocketConnection(new ContainerSocketProcessor(new SiteWorker()));
        // connect binds the port and returns, so main finishes while the connection keeps serving;
        // the tests rely on this when they call main and then send requests.
        connection.connect(new InetSocketAddress(port));
        CLog.log("Listening on port " + port);
    }
}
