/*
 * Carries a request URL in and the response body and status codes out.
 */
package Common;

public class RequestObject {
    public String url;
    public String response;
    public int statusCode;
    public int requestStatus;
}
