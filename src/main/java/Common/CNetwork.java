package Common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.simpleframework.http.Path;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class CNetwork {
    
    /**
     * Always sends text/html.
     */
    public static void send(Response response, String data, int code) {
        //Helper function for sending string html data back to client
        sendData(response, data, "text/html", code);
    }
    
    public static void sendData(Response response, String data, String contentType, int code) {
        try {
            //Send string data back to client as html
            PrintStream body = new PrintStream(response.getOutputStream(), false, "UTF-8");
            long time = System.currentTimeMillis();
            response.setCode(code);
            response.setValue("Server", "TEPS-Bamboo/1.2.0");
            response.setDate("Date", time);
            response.setDate("Last-Modified", time);
            // Length is the byte count of data in UTF-8, the encoding of body.
            response.setContentLength(data.getBytes("UTF-8").length);
            response.setContentType(contentType);
            body.print(data);
            body.close();
        } catch(IOException ex) {
            CLog.log(ex.toString());
            CLog.logStackTrace(ex);
        }      
    }
    
    /**
     * Same as sendData plus an extra custom header with the value "Start".
     */
    public static void sendScan(Response response, String data, String contentType, int code) {
        try {
            //Send string data back to client as html
            PrintStream body = new PrintStream(response.getOutputStream(), false, "UTF-8");
            long time = System.currentTimeMillis();
            response.setCode(code);
            response.setValue("Server", "TEPS-Bamboo/1.2.0");
            response.setValue("PhotoTouch-Plus-Scanner", "Start");
            response.setDate("Date", time);
            response.setDate("Last-Modified", time);
            response.setContentLength(data.getBytes("UTF-8").length);
            response.setContentType(contentType);
            body.print(data);
            body.close();
        } catch(IOException ex) {
            CLog.log(ex.toString());
            CLog.logStackTrace(ex);
        }      
    }

    /**
     * Copies fis to the body in chunks of at most 4096 bytes. Only a single "bytes=start-end"
     * range is parsed; with no end, it runs to the last byte of the file. Any other form throws,
     * the exception is logged and the response is closed.
     * The status code is always the one the caller passes.
     */
    public static void sendFileStream(Response response, InputStream fis, String contentType, int code, boolean cache, long filelength, Request request) {
        try {        
            PrintStream body = response.getPrintStream();
            long time = System.currentTimeMillis();
            response.setCode(code);
            response.setValue("Server", "TEPS-Bamboo/1.2.0");
            if(cache) {
                response.setValue("Cache-Control", "max-age=900");
                response.setValue("Expires", CFile.getGMTTime(900));
            }
            response.setDate("Date", time);
            response.setDate("Last-Modified", time);
            response.setContentType(contentType);
            
            int byteStart = 0;
            int byteEnd = 0;
            int byteLength = 0;
            
            //Set up byte array buffers for copying chuncks of file
            int bytesAvailable = fis.available();
            int maxBufferSize = 1024 * 4;
            // The buffer is sized once here, from available() capped at 4096, and every later read
            // is bounded by it.
            bytesAvailable = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bytesAvailable];
            
            if(request == null) {
                response.setValue("Accept-Ranges", "none");
            } else {
                response.setValue("Accept-Ranges", "bytes");

                String range = request.getValue("Range");
                if(range != null) {
                    String[] rangeParts = range.split("=");
                    String[] byteParts = rangeParts[1].split("-");
                    byteStart = Integer.parseInt(byteParts[0]);
                    byteEnd = byteParts.length > 1 ? Integer.parseInt(byteParts[1]) : (int)filelength - 1;
                    // The range is inclusive: "bytes=0-99" gives 100 bytes.
                    byteLength = (byteEnd - byteStart) + 1;

                    response.setContentLength(byteLength);
                    // filelength is the total size the client sees; the shorter overloads pass 0
                    // but also pass no request, so this line is never reached through them.
                    response.setValue("Content-Range", "bytes " + byteStart + "-" + byteEnd + "/" + filelength);                    
                    fis.skip(byteStart);
                }             
            }

            //Partial copy if byterange request made
            long bytesSent = 0;
            long bytesRemaining = 0;
            // byteLength 0 means no range, so the whole stream is copied.
            if(byteLength != 0) {
                if(byteLength < bytesAvailable) {
                    bytesAvailable = byteLength;                        
                }
            }

            //Stream copy the file into http response
            int bytesRead = fis.read(buffer, 0, bytesAvailable);
            // Stops when a read returns 0 or -1, or once the requested range has been sent.
            while (bytesRead > 0) {
                body.write(buffer, 0, bytesRead);
                bytesSent += bytesRead; 

                if(byteLength != 0) {
                    if(bytesSent >= byteLength) {
                        break;
                    }
                }

                //Get new buffer size
                bytesAvailable = fis.available();
                bytesAvailable = Math.min(bytesAvailable, maxBufferSize);
                // Only used when a range is active; otherwise it goes negative and is ignored.
                bytesRemaining = byteLength - bytesSent;
                if(byteLength != 0) {
                    if(bytesRemaining < bytesAvailable) {
                        bytesAvailable = (int)bytesRemaining;
                    } 
                }

                bytesRead = fis.read(buffer, 0, bytesAvailable);    
            }
            body.close();
        } catch(Exception ex) {
            CLog.logStackTrace(ex);
            try {
                response.close();
            } catch(IOException e) {
                CLog.logStackTrace(e);
            }
        }      
    } 
    
    public static void sendFileStream(Response response, InputStream fis, String contentType, int code, boolean cache, long filelength) {
        sendFileStream(response, fis, contentType, code, cache, filelength, null);
    }
    
    public static void sendFileStream(Response response, InputStream fis, String contentType, int code, boolean cache) {
        sendFileStream(response, fis, contentType, code, cache, 0);
    }
    
    public static void sendFileStream(Response response, InputStream fis, String contentType, int code) {
        //Stream server file data back to remote client
        sendFileStream(response, fis, contentType, code, false);
    }

    /**
     * Always encodes as JPEG, whatever contentType says. Any failure sends a plain-text 500.
     */
    public static void sendFileStream(Response response, BufferedImage bi, String contentType, int code, boolean cache) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(bi, "jpg", os);
            InputStream is = new ByteArrayInputStream(os.toByteArray());
            sendFileStream(response, is, contentType, code, cache);
        } catch(Exception e) {
            sendData(response, "Error Rotating Image", "text/plain", 500);
        }
    }
    
    public static void sendFileStream(Response response, BufferedImage bi, String contentType, int code) {
        sendFileStream(response, bi, contentType, code, false);
    }    
    
    /**
     * First path segment, or "Default" when the path is empty.
     */
    public static String getController(Path path) {
        String[] split = path.getSegments();
        if(split.length>0) {
            return split[0];
        }
        return "Default";
    }
    
    /**
     * Second path segment, or "Default" when there is none.
     */
    public static String getAction(Path path) {
        String[] split = path.getSegments();
        if(split.length>1) {        
            return split[1];
        }
        return "Default";
    }
    
    public static String getVariable(String variable, Request request) {
        Query query = request.getQuery();
        return query.get(variable);
    }
    
    /**
     * Builds an HTML list of numbered segments, e.g. "0: a<br>1: b<br>".
     */
    public static String getSegments(Path path) {
        String[] split = path.getSegments();
        String response = "";
        for(int i=0; i<split.length; i++) {
            response += i + ": " + split[i] + "<br>";
        }
        
        return response;
    }
    
    public static String getQuery(String key, Request request) {
        Query query = request.getQuery();
        return query.get(key);
    }
    
    /**
     * Order of preference: the first site-local address, then the first other non-loopback
     * address, then getLocalHost(); any exception gives "Unknown".
     */
    public static String getIPAddress() {
        try {
            InetAddress candidateAddress = null;
            Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface)ifaces.nextElement();
                Enumeration inetAddrs = iface.getInetAddresses();
                while (inetAddrs.hasMoreElements()) {
                    InetAddress inetAddr = (InetAddress)inetAddrs.nextElement();
                    if (!inetAddr.isLoopbackAddress()) {
                        // Found non-loopback site-local address. Return it immediately...
                        if (inetAddr.isSiteLocalAddress()) {
                            return inetAddr.getHostAddress();
                        }
                        if (candidateAddress == null) {
                            // Found non-loopback address, but not necessarily site-local.
                            // Store it as a candidate to be returned if site-local address is not subsequently found...
                            candidateAddress = inetAddr;
                            // Note that we don't repeatedly assign non-loopback non-site-local addresses as candidates,
                            // only the first. For subsequent iterations, candidate will be non-null...
                        }
                    }
                }
            }
            if (candidateAddress != null) {
                // We did not find a site-local address, but we found some other non-loopback address.
                // Server might have a non-site-local address assigned to its NIC (or it might be running
                // IPv6 which deprecates the "site-local" concept).
                // Return this non-loopback candidate address...
                return candidateAddress.getHostAddress();
            }
            // At this point, we did not find a non-loopback address.
            // Fall back to returning whatever InetAddress.getLocalHost() returns...
            InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
            if (jdkSuppliedAddress == null) {
                return "Unknown";
            }
            return jdkSuppliedAddress.getHostAddress();
        } catch (Exception e) {
            CLog.logStackTrace(e);
        }
        return "Unknown";
    }
    
    /**
     * requestStatus is 1 while the request runs and 2 once it ends, whether it worked or failed.
     * If no response arrives, statusCode keeps its earlier value. Only the connect timeout is set.
     */
    public static RequestObject sendGetRequest(RequestObject ro) {
        HttpURLConnection httpConnection = null;
        try {   
            ro.requestStatus=1;
            String reqUrl = ro.url;
            CLog.passiveLog("Request URL: " + reqUrl);
            URL request_url = new URL(reqUrl);
            URLConnection connection = request_url.openConnection();
            connection.setConnectTimeout(5000);
            httpConnection = (HttpURLConnection)connection;
            ro.statusCode = httpConnection.getResponseCode();
            InputStream in = httpConnection.getInputStream();
            // The delimiter is a regex for the literal text "eof", so the response stops before
            // the first "eof"; an empty body throws and falls into the catch.
            ro.response = new Scanner(in,"UTF-8").useDelimiter("eof").next();
            ro.requestStatus=2;
            CLog.passiveLog("Completed Response: " + ro.response);        
        } catch(Exception e){
            CLog.log("Error: " + e.toString());
            // No connection or no error body when the request never reached the server
            InputStream error = httpConnection != null ? httpConnection.getErrorStream() : null;
            if (error != null) {
                Scanner errorScanner = new Scanner(error,"UTF-8").useDelimiter("eof");
                // An empty error body leaves an empty response.
                ro.response = errorScanner.hasNext() ? errorScanner.next() : "";
            }
            CLog.log("Status Code: " + ro.statusCode);
            ro.requestStatus=2;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return ro;
    }

}
