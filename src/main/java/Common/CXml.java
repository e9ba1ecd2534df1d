/*
 * Reads and updates small XML documents held as strings, plus a helper that writes text to disk.
 * parseXMLString pulls one element's text, and updateXMLFile replaces an element and returns the
 * re-serialized document. generateMarkedXML builds the minimal document whose marked field
 * fileMarked later reads back from a sidecar file beside each media file. In both parsers a
 * failure is logged and reported as a null result rather than thrown.
 */
package Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CXml {

    public static void saveDataFile(String filepath, String content) {
        try {
            File destFile = new File(filepath);
            // Creates any missing parent directories so the writer below can open the file.
            destFile.getParentFile().mkdirs();
            
            if(!destFile.exists()) {
                boolean didItCreate = destFile.createNewFile();
                // A failed creation is only logged; the write below is still attempted.
                if(!didItCreate) {
                    CLog.log("Could not create file");
                }
            }
            
            // FileWriter truncates an existing file, so content replaces rather than appends, and
            // try-with-resources flushes and closes the writer.
            try (Writer output = new BufferedWriter(new FileWriter(destFile))) {
                output.write(content);
            }
        } catch (Exception ex) {
            CLog.logStackTrace(ex);
        }
    }

    public static String parseXMLString(String rawxml, String field, int itemNum) {
        String result = null;
        try {
            CLog.passiveLog("Parsing xml string: " + rawxml);
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations to prevent external entity resolution
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document dom = db.parse(new InputSource(new StringReader(rawxml)));
            Element docEle = dom.getDocumentElement();
            // getElementsByTagName searches every descendant in document order, and itemNum is
            // zero-based. A missing element, or an empty one such as <marked/>, gives a null node
            // whose NullPointerException lands in the generic catch, so null is returned. Only the
            // first child's value is read, so text split by a nested element returns just its
            // first part.
            result = docEle.getElementsByTagName(field).item(itemNum).getFirstChild().getNodeValue();
            CLog.passiveLog("Parsed xml string, returning field " + field + ": " + result);
        } catch(SAXException ex) {
            CLog.log("Parsing SAX Error: " + ex.toString());
            CLog.logStackTrace(ex);
        } catch(Exception ex) {
            CLog.log("Unknown Error: " + ex.toString());
            CLog.logStackTrace(ex);
        }
        
        return result;
    }
    
    public static String generateMarkedXML(String marked) {
        //Create minimal marked file xml
        String data = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><data>";
        // marked is inserted as given, so true yields <data><marked>true</marked></data> after the
        // declaration, which fileMarked reads back at index 0.
        data += "<marked>" + marked + "</marked>";
        data += "</data>";

        return data;
                
    }

    public static String updateXMLFile(String rawxml, String field, int itemNum, String value) {
        String result = null;

        try {
            CLog.passiveLog("Parsing xml string: " + rawxml);
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations to prevent external entity resolution
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document dom = db.parse(new InputSource(new StringReader(rawxml)));
            Element docEle = dom.getDocumentElement();
            // removeChild accepts only a direct child of the root, so a matching element nested
            // deeper throws a DOMException, which is logged and null returned.
            if(docEle.getElementsByTagName(field).item(itemNum)!=null) {
                docEle.removeChild(docEle.getElementsByTagName(field).item(itemNum));
            }
            
            Element newNode = dom.createElement(field);
            newNode.appendChild(dom.createTextNode(value));
            // The new element goes at the end of the root, so a replaced field moves to the last
            // position; when none existed at itemNum it is simply added.
            docEle.appendChild(newNode);
            
            DOMImplementationLS domImplementation = (DOMImplementationLS) dom.getImplementation();
            LSSerializer lsSerializer = domImplementation.createLSSerializer();
            lsSerializer.getDomConfig().setParameter("format-pretty-print", true);   
               LSOutput lsOutput = domImplementation.createLSOutput();
               // Output goes to a character stream, so UTF-8 here sets the encoding named in the
               // XML declaration.
               lsOutput.setEncoding("UTF-8");
               Writer stringWriter = new StringWriter();
               lsOutput.setCharacterStream(stringWriter);
               lsSerializer.write(dom, lsOutput);
               result = stringWriter.toString();
            
        } catch(SAXException ex) {
            CLog.log("Parsing SAX Error: " + ex.toString());
            CLog.logStackTrace(ex);
        } catch(Exception ex) {
            CLog.log("Unknown Error: " + ex.toString());
            CLog.logStackTrace(ex);
        }
        
        return result;
    }
    
    public static boolean fileMarked(String filepath) {
        String xmlname = CSource.getBaseName(filepath) + ".xml";
        String dir = CSource.getFileDirectory(filepath);
        // The sidecar path is the searchfolder preference, then the directory from
        // CSource.getFileDirectory, then the base name with .xml.
        String xmlPath = CPrefs.getStringPref("searchfolder") + "/" + dir + "/" + xmlname;
        File xmlFile = new File(xmlPath);
        if(xmlFile.exists()) {
            String xmlContents = CFile.getFileContents(xmlPath);
            String markedValue = CXml.parseXMLString(xmlContents, "marked", 0); 
            // Only a marked value of true, in any letter case, counts; an absent file, a parse
            // failure that returns null, or any other text gives false.
            return "true".equalsIgnoreCase(markedValue);
        }
        
        return false;
    }
}
