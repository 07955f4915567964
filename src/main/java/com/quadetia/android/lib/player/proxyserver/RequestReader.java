package com.quadetia.android.lib.player.proxyserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the request line and an optional Range header from one HTTP request.
 */
class RequestReader {
    enum Verb {
        GET, HEAD;
    }
    
    private final static Logger logger = Logger.getLogger(RequestReader.class.getName());
    /**
     * Matches e.g. "GET /music.mp3 HTTP/1.1"; group 1 is the method.
     */
    private final static Pattern requestPattern = Pattern.compile("([A-Z]+)\\s/.*\\sHTTP/1.(?:1|0)");
    /**
     * The matcher and list are static, so all instances share them. Calls to read() must be
     * serialized; ServerRunnable locks on its class for this.
     */
    private final static Matcher requestMatcher = requestPattern.matcher("");
    private final static List<String> request = new ArrayList<String>();

    private String requestLine;
    private Verb verb;

    private int rangeStart = 0;
    private int rangeEnd = 0;

    public void read(InputStream inputStream) throws IOException, IndexOutOfBoundsException {
        String s;
        // Starts at -1 so the first line is index 0. A blank first line is skipped; a blank line
        // after that ends the headers.
        int line = -1;
        rangeStart = rangeEnd = 0;
        request.clear();
        requestLine = null;
        verb = null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
        // hack to read and store everything until request only has CRLF (meaning the request is done)
        while ((s = reader.readLine()) != null) {
            ++line;
            
            if (!s.trim().contentEquals("")) {
                request.add(s);
            } else if (line > 0) {
                break;
            }
        }

        
        if (request.size() == 0) { // If request is empty, ignore it
            logger.warning("received an empty request");
        } else {
            if (logger.isLoggable(Level.INFO)) {
                StringBuilder sb = new StringBuilder();
                sb.append("MediaPlayer request headers:");
                for (String header : request) 
                    sb.append("\n").append(header);
                
                logger.info(sb.toString());

            }
            
            // Get the request line (and save it just for easy access)
            requestLine = request.remove(0);
            
            // Determine the verb (GET/HEAD/etc).
            requestMatcher.reset(requestLine);
            
            // A method that matches but is not in Verb, such as POST, makes valueOf throw
            // IllegalArgumentException. An unmatched request line leaves verb null.
            if (requestMatcher.find()) {
                // This converts the String GET into the enum VERB.GET
                // so that checking if the verb is GET or HEAD is easier
                verb = Verb.valueOf(requestMatcher.group(1));
            } else {
                logger.warning("request verb not understood: " + requestLine);
            }
            
            // Set up rangeHeader in case it's needed for the logging at the end of the method
            String rangeHeader = "";
            
            // Only GET verbs can have a range request
            if (Verb.GET.equals(verb)) {
                // Iterate through the header list to see if there is a Range header
                for (String header : request) {
                    if (header.startsWith("Range:")) {
                        rangeHeader = header.substring(6);
                        
                        // Find where the byte start stops and the byte end start piece begins
                        int dashIndex = header.lastIndexOf("-");
                        
                        // Expects "Range: bytes=START-END"; index 13 is just past the '='. "Range:
                        // bytes=100-199" gives 100 and 199. Non-numeric values throw
                        // NumberFormatException.
                        String startText = header.substring(13, dashIndex);
                        // A suffix range such as "bytes=-500" has no start; the range is then
                        // ignored and the whole content is served.
                        if (startText.length() == 0)
                            break;
                        rangeStart = Integer.parseInt(startText);
                        
                        ++dashIndex;
                        // An open-ended range such as "bytes=100-" has nothing after the dash and
                        // leaves rangeEnd at 0.
                        if (dashIndex < header.length())
                            rangeEnd = Integer.parseInt(header.substring(dashIndex));
                        break;
                    }
                }
            }
          
            logger.info(requestLine + " " + rangeHeader);
        }
    }

    public String getRequestLine() {
        return requestLine;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public Verb getVerb() {
        return verb;
    }    
}
