/*
 * Runs named HTTP GET requests one at a time on a background thread and splits each reply into
 * tagged blocks for a subclass. enqueue adds an entry and starts the worker. run polls the queue
 * every sleepIntervalMs and passes the head to processRequest, which builds the URL with
 * fillParams, reads the body and removes the entry in a finally step. A 200 reply with a body is
 * checked for the magic prefix, and each block (a 3-character tag, a 7-digit length, then the
 * payload) goes to onData. onError then gets null on success or the exception on failure.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class ServerRequest implements Runnable
{

    public HttpClient connection;
    public boolean stopRequested;
    public String currentUrl;
    public String currentName;
    /**
     * A reply body must start with this prefix before parseResponse reads any block.
     */
    public String magic;
    public Thread workerThread;
    /**
     * Static, so setAborted on any instance affects the abort check in every running request.
     */
    public static boolean aborted = false;
    private Vector requestQueue;
    private boolean timerEnabled;
    public boolean active;
    /**
     * Grows only while timerEnabled is set and stops once it passes timeoutMs; with the defaults
     * it ends at 60100.
     */
    public int elapsedMs;
    public static int timeoutMs = 60000;
    public static int sleepIntervalMs = 100;
    /**
     * Holds the query text of the request being processed.
     */
    private StringBuffer urlSuffix;
    public String updateUrl;
    public String message;
    public boolean forcedUpdate;

    public ServerRequest()
    {
        stopRequested = false;
        timerEnabled = false;
        active = false;
        elapsedMs = 0;
        forcedUpdate = false;
        init("", "");
    }

    /**
     * Removes the head entry and leaves an empty queue alone.
     */
    public final void dequeue()
    {
        if(requestQueue.size() > 0)
            requestQueue.removeElementAt(0);
    }

    public ServerRequest(String url, String magic)
    {
        stopRequested = false;
        timerEnabled = false;
        active = false;
        elapsedMs = 0;
        forcedUpdate = false;
        init(url, magic);
    }

    /**
     * Replaces the client and the queue, so any entries queued earlier are dropped.
     */
    public final void init(String url, String magic)
    {
        connection = new HttpClient();
        currentUrl = url;
        urlSuffix = new StringBuffer();
        this.magic = magic;
        requestQueue = new Vector();
    }

    /** Queues the request name for url; the worker thread starts with the first request. */
    public final void enqueue(String name, String url)
    {
        LabeledText entry = new LabeledText();
        entry.name = name;
        entry.url = url;
        entry.params = new StringBuffer();
        requestQueue.addElement(entry);
        // start does nothing when a worker already exists, so only the first enqueue creates the
        // thread.
        start();
    }

    public String getUpdateUrl()
    {
        return updateUrl;
    }

    public abstract void onData(String tag, byte data[], int offset, int length);

    public abstract void fillParams(StringBuffer params);

    public abstract void onError(String name, Exception exception);

    public static void dispatchContent(String type, String key, byte data[], int offset, int length)
    {
        // Images are stored as raw bytes and other types as UTF-8 text marked dirty. Null data
        // removes the key from the matching store, and text that fails to decode is skipped.
        if(type.equals("IMG"))
            if(data != null)
                GameManager.resources.storeBytes(null, key, data, offset, length);
            else
                GameManager.resources.removeValue(key);
        else
            if(data != null)
            {
                try
                {
                    GameManager.resources.setStringDirty(key, new String(data, offset, length, "UTF-8"));
                }
                catch(Exception _ex) { }
                return;
            } else
            {
                GameManager.resources.removeFromStore(null, key);
            }
    }

    public static void dispatchCommand(String tag, byte data[], int offset, int length)
    {
        // ASV stores its payload as a string, ARS deletes the image stores and the resource store,
        // and any other tag is ignored.
        if("ASV".equals(tag))
        {
            GameManager.resources.setString("ASV", new String(data, offset, length));
        } else
        if("ARS".equals(tag))
        {
            GameManager.resources.deleteImageStores(null);
            ResourceStore.deleteStore(null);
        }
    }

    public static String passThrough(String url)
    {
        return url;
    }

    /**
     * workerThread is never cleared, so later calls do not restart a stopped worker.
     */
    public final void start()
    {
        if(workerThread == null)
        {
            workerThread = new Thread(this);
            workerThread.start();
        }
    }

    public final void run()
    {
        while(!stopRequested)
        {
            // With an empty queue the loop only sleeps and counts time.
            if(requestQueue == null || requestQueue.size() <= 0)
            {
                try
                {
                    Thread.sleep(sleepIntervalMs);
                    if(timerEnabled && elapsedMs <= timeoutMs)
                        elapsedMs += sleepIntervalMs;
                }
                catch(Exception _ex) { }
                continue;
            }
            try
            {
                processRequest();
            }
            catch(Exception exception)
            {
                // Handles what escapes processRequest's own catch, such as an exception thrown by
                // onError.
                setAborted(true);
                active = false;
                dequeue();
                onError(currentName, exception);
            }
        }
    }

    private void processRequest() throws Exception
    {
    	LabeledText entry = (LabeledText)requestQueue.elementAt(0);
        try
        {
        	if(requestQueue != null && requestQueue.size() > 0)
            {
                StringBuffer url = new StringBuffer();
                currentUrl = entry.url;
                currentName = entry.name;
                fillParams(entry.params);
                urlSuffix = entry.params;
                // A ';' after position 0 splits the URL and the query text goes before it, so
                // "base;opt" with "?a=1" becomes "base?a=1;opt". Otherwise the text is appended.
                if(currentUrl.indexOf(";") > 0)
                {
                    int j = currentUrl.indexOf(";");
                    url.append(currentUrl.substring(0, j));
                    url.append(urlSuffix);
                    url.append(currentUrl.substring(j));
                } else
                {
                    url.append(currentUrl).append(urlSuffix);
                }
                connection.url = passThrough(url.toString());
                // Cleared before opening so that a setAborted call during the read can be detected
                // below.
                aborted = false;
                connection.open();
                connection.setMethod("GET");
                connection.setHeader("accept-language", GameManager.locale);
                connection.openOutputStream();
                
                byte body[] = connection.readResponse();
                int status = connection.getResponseCode();
                // Only status 200 with a non-empty body is parsed. Status 0 becomes
                // ConnectionNotFoundException, which showError maps to resource string 75, and any
                // other outcome becomes a generic exception.
                if(body.length > 0 && status == 200)
                {
                	connection.close(false);
                    GameManager.ready = true;
                    // A request aborted during the read is discarded with resource string 179 as
                    // its message, even when the body is good.
                    if(aborted)
                        throw new Exception(GameManager.resources.getString(179));
                    parseResponse(body);
                    // A null exception tells the subclass that the request finished and its blocks
                    // were delivered.
                    onError(currentName, null);
                } else
                if(status == 0)
                	throw new ConnectionNotFoundException("NRFS");
                else
                	throw new Exception("Error...");
            }
        }
        catch(Exception exception)
        {
        	// When the APP_SETUP_DONE setting reads 0, GameManager.ready is cleared as well.
        	if(GameManager.resources.getInt("APP_SETUP_DONE", 10) == 0)
        		GameManager.ready = false;
        	setAborted(true);
        	active = false;
        	onError(currentName, exception);
        	
        }
        finally
        {
        	// Runs on success and on failure, so the next request moves to the head.
        	dequeue();
        }
    }

    public void setAborted(boolean aborted)
    {
        ServerRequest.aborted = aborted;
        // The connection is closed with true whatever the flag's value.
        connection.close(true);
    }

    private void parseResponse(byte body[])
    {
        try {
	        if (body != null && body.length > 0)
	        {
	        	String header = new String(body, 0, magic.length());
	        	
	        	// A body that does not start with magic is ignored as a whole.
	        	if (magic.equals(header))
	        	{
	        		boolean more = true;
	        		int blockStartIndex = magic.length();
	        		
	        		while(more)
	        		{
	        			// For "ABC0000005hello" after the prefix, the tag is ABC, len is 5 and
	        			// onData gets the payload at +10. The next block starts right after the
	        			// payload.
	        			String tag = new String(body, blockStartIndex, 3);
	        			blockStartIndex += 3;
	        			int len = Integer.parseInt(new String(body, blockStartIndex, 7));
	        			blockStartIndex += 7;
	        			onData(tag, body, blockStartIndex, len);
	        			blockStartIndex += len;
	        			if(blockStartIndex >= body.length)
	        				more = false;
	        		}
	        	}
	        }
	        // Any exception in the loop, such as a bad length, stops parsing quietly; blocks read
	        // before it were already delivered.
	        System.gc();
        } catch (Exception e) {
        	
        }
    }

    /**
     * Same block framing as parseResponse, starting at offset. A bad length throws
     * NumberFormatException to the caller.
     */
    public final void handleBlocks(byte data[], int offset)
    {
        boolean more = true;
        while(more)
        {
            String tag = new String(data, offset, 3);
            offset += 3;
            int len = Integer.parseInt(new String(data, offset, 7));
            offset += 7;
            
            // RII and CUT are handled here and all other tags go to dispatchCommand.
            if("RII".equals(tag))
            {
            	
                handleResourceReply(data, offset, len);
            }
            else if("CUT".equals(tag))
            {
                handleUpdateInfo(data, offset, len);
            } else
            {
                dispatchCommand(tag, data, offset, len);
            }
            offset += len;
            if(offset >= data.length)
                more = false;
        }

    }

    /**
     * MUT and MSG are read before FUD, so the forced branch stores this reply's URL and message. A
     * field absent from the reply leaves the earlier updateUrl or message in place.
     */
    private void handleUpdateInfo(byte data[], int offset, int length)
    {
        Hashtable fields = new Hashtable(4);
        ResourceStore resources = GameManager.resources;
        parseFields(fields, data, offset, length);
        Point url = (Point)fields.get("MUT");
        if(url != null)
            updateUrl = new String(data, url.start, url.length);
        Point text = (Point)fields.get("MSG");
        if(text != null)
            try
            {
                message = new String(data, text.start, text.length, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        Point forced = (Point)fields.get("FUD");
        if(forced != null)
        {
            // Only the text "true", in any case, forces an update.
            forcedUpdate = new String(data, forced.start, forced.length).toLowerCase().equals("true");
            if(forcedUpdate)
            {
                // A forced update stores the URL and message, sets UPDCHKTIME to "0" and records
                // the running MIDlet-Version.
                resources.setString("NEW_MIDLET_URL", updateUrl);
                resources.setString("NEW_SWAVAILABLE_MSG", message);
                resources.setString("UPDCHKTIME", String.valueOf(0));
                resources.setString("MIDLET_VERSION", GameManager.midlet.getAppProperty("MIDlet-Version"));
            }
        } else
        {
            forcedUpdate = false;
        }
        // Written and saved on every update reply, forced or not.
        resources.setString("IS_FORCED_UPDATE", !forcedUpdate ? "0" : "1");
        resources.saveUpdatedSettings();
    }

    private void handleResourceReply(byte data[], int offset, int length)
    {
        String id = null;
        String type = null;
        Hashtable fields = new Hashtable(10);
        parseFields(fields, data, offset, length);
        Point idField = (Point)fields.get("RID");
        if(idField != null)
        {
            id = new String(data, idField.start, idField.length);
            // Text from the first colon on is dropped, so "abc:2" gives the key "abc".
            int colon = id.indexOf(':');
            if(colon > 0)
                id = id.substring(0, colon);
        }
        Point typeField = (Point)fields.get("RTY");
        if(typeField != null)
            type = new String(data, typeField.start, typeField.length);
        Point value = (Point)fields.get("RVA");
        // RTY and RVA are used without a null check, so the reply must carry both; RID may be
        // absent.
        dispatchContent(type, id, data, value.start, value.length);
    }

    /**
     * Fills the table with name -> Point(start, length) for the fields within [offset,
     * offset+length). Each field is a 3-char name, a 7-digit length and the value. The Points
     * index into the given array and do not copy it. A repeated name keeps its last value. For
     * example, "MUT0000004abcd" at offset gives Point(offset+10, 4).
     */
    public static final void parseFields(Hashtable fields, byte data[], int offset, int length)
    {
        boolean more = true;
        int pos = offset;
        int fieldLength = 0;
        boolean parsed;
        while(more)
        {
            String name = new String(data, pos, 3);
            pos += 3;
            parsed = false;
            // skip forward until a 7-digit length field parses
            for(; !parsed && pos - offset < length;)
                try
                {
                    fieldLength = Integer.parseInt(new String(data, pos, 7));
                    parsed = true;
                }
                catch(NumberFormatException _ex)
                {
                    pos++;
                }

            // If no length parses before the range ends, fieldLength keeps the previous field's
            // value and pos still advances by 7.
            pos += 7;
            Point point = new Point();
            point.start = pos;
            point.length = fieldLength;
            pos += fieldLength;

            // The field that reaches the end is still stored, because put comes after this check.
            if(pos - offset >= length)
                more = false;
            fields.put(name, point);
        }

    }

    public static void showError(Exception exception)
    {
        // A null exception, which processRequest passes on success, shows nothing.
        if(exception != null)
        {
        	StringBuffer text = new StringBuffer(GameManager.resources.getString(99));
        	// ConnectionNotFoundException extends IOException, so it is tested first to get its
        	// own text, 75.
        	if (exception instanceof ConnectionNotFoundException) {
        		
        		text.append(" ").append(GameManager.resources.getString(75));
        	} else if (exception instanceof IOException) {
        		
        		text.append(" ").append(GameManager.resources.getString(150));
        	} else if (exception instanceof NullPointerException) {
        		
        		text.append(" ").append(GameManager.resources.getString(147));
        	} else if (!(exception instanceof SecurityException)) {
        		
        		// Reached for exceptions other than SecurityException; a SecurityException shows
        		// only the prefix text 99.
        		text.append(" ").append(exception.getMessage());
        	}
        	// The message stays on screen for 4000 ms.
        	MessageBox.getInstance().show(text.toString(), 4000L, 200);
        }
    }
}
