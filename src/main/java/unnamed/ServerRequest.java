package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Worker that fetches queued requests on its own thread. Each queued LabeledText is sent as a GET
 * request and its reply is split into tagged blocks for onData. onError is called with a null
 * exception on success and with the exception on failure.
 */
public abstract class ServerRequest implements Runnable
{

    public HttpClient connection;
    public boolean stopRequested;
    public String currentUrl;
    public String currentName;
    public String magic;
    public Thread workerThread;
    public static boolean aborted = false;
    private Vector requestQueue;
    private boolean timerEnabled;
    public boolean active;
    public int elapsedMs;
    /**
     * The idle counter stops growing once it passes this value. With a 100 ms step it tops out at
     * 60100.
     */
    public static int timeoutMs = 60000;
    public static int sleepIntervalMs = 100;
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

    public final void dequeue()
    {
        if(requestQueue.size() > 0)
            requestQueue.removeElementAt(0);
    }

    public ServerRequest(String s, String s1)
    {
        stopRequested = false;
        timerEnabled = false;
        active = false;
        elapsedMs = 0;
        forcedUpdate = false;
        init(s, s1);
    }

    public final void init(String s, String s1)
    {
        connection = new HttpClient();
        currentUrl = s;
        urlSuffix = new StringBuffer();
        String s2 = System.getProperty("microedition.platform");
        StringBuffer stringbuffer = new StringBuffer();
        
        magic = s1;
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
        start();
    }

    public String getUpdateUrl()
    {
        return updateUrl;
    }

    public abstract void onData(String s, byte abyte0[], int i, int j);

    public abstract void fillParams(StringBuffer stringbuffer);

    public abstract void onError(String s, Exception exception);

    /**
     * Type "IMG" stores or removes image bytes. Any other type stores the bytes as UTF-8 text, or
     * removes the key when the bytes are null. The type must not be null. A decoding failure is
     * dropped silently.
     */
    public static void dispatchContent(String s, String s1, byte abyte0[], int i, int j)
    {
        if(s.equals("IMG"))
            if(abyte0 != null)
                GameManager.resources.storeBytes(null, s1, abyte0, i, j);
            else
                GameManager.resources.removeValue(s1);
        else
            if(abyte0 != null)
            {
                try
                {
                    String s2 = new String(abyte0, i, j, "UTF-8");
                    GameManager.resources.setStringDirty(s1, s2);
                }
                catch(Exception _ex) { }
                return;
            } else
            {
                GameManager.resources.removeFromStore(null, s1);
            }
    }

    /**
     * "ASV" stores the payload, decoded with the platform default charset. "ARS" deletes the image
     * stores and the main store. Other tags are ignored.
     */
    public static void dispatchCommand(String s, byte abyte0[], int i, int j)
    {
        if("ASV".equals(s))
        {
            String s1 = new String(abyte0, i, j);
            GameManager.resources.setString("ASV", s1);
        } else
        if("ARS".equals(s))
        {
            GameManager.resources.deleteImageStores(null);
            ResourceStore.deleteStore(null);
        }
    }

    public static String passThrough(String s)
    {
        return s;
    }

    public final void start()
    {
        if(workerThread == null)
        {
            workerThread = new Thread(this);
            workerThread.start();
        }
    }

    /**
     * While the queue is null or empty, the thread only sleeps. The elapsed counter advances only
     * while the timer is enabled.
     */
    public final void run()
    {
        while(!stopRequested)
        {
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
                // This handles failures that escape processRequest: abort, drop the head entry,
                // and report.
                setAborted(true);
                active = false;
                dequeue();
                onError(currentName, exception);
            }
        }
    }

    /**
     * The head entry is read here but removed only in the finally block. That way it stays queued
     * during the fetch and is dropped even when the fetch fails.
     */
    private void processRequest() throws Exception
    {
        String s1 = null;
    	LabeledText labeledtext = (LabeledText)requestQueue.elementAt(0);
        try
        {
        	if(requestQueue != null && requestQueue.size() > 0)
            {
                s1 = null;
                byte abyte0[] = null;
                int i = 0;
                StringBuffer stringbuffer = new StringBuffer();
                currentUrl = labeledtext.url;
                currentName = labeledtext.name;
                StringBuffer stringbuffer1 = new StringBuffer();
                stringbuffer1 = labeledtext.params;
                // The subclass appends its parameters to the entry's own buffer, which becomes the
                // URL suffix.
                fillParams(stringbuffer1);
                urlSuffix = stringbuffer1;
                if(currentUrl.indexOf(";") > 0)
                {
                    int j = currentUrl.indexOf(";");
                    stringbuffer.append(currentUrl.substring(0, j));
                    stringbuffer.append(urlSuffix);
                    stringbuffer.append(currentUrl.substring(j));
                } else
                {
                    stringbuffer.append(currentUrl).append(urlSuffix);
                }
                s1 = stringbuffer.toString();
                s1 = passThrough(s1);
                connection.url = s1;
                // The flag is cleared before opening so that a setAborted(true) during the read is
                // caught at the check after closing.
                aborted = false;
                connection.open();
                connection.setMethod("GET");
                connection.setHeader("accept-language", GameManager.locale);
                connection.openOutputStream();
                
                abyte0 = connection.readResponse();
                int k = connection.getResponseCode();
                // Success needs a non-empty body and status 200. Status 0 is reported as
                // ConnectionNotFoundException, which showError words differently.
                if(abyte0.length > 0 && k == 200)
                {
                	connection.close(false);
                    GameManager.ready = true;
                    if(aborted)
                        throw new Exception(GameManager.resources.getString(179));
                    parseResponse(abyte0);
                    // A null exception tells the subclass the request succeeded.
                    onError(currentName, null);
                } else
                if(k == 0)
                	throw new ConnectionNotFoundException("NRFS");
                else
                	throw new Exception("Error...");
            }
        }
        catch(Exception exception)
        {
        	// Until setup has been completed once, a failed request also clears the ready flag.
        	if(GameManager.resources.getInt("APP_SETUP_DONE", 10) == 0)
        		GameManager.ready = false;
        	setAborted(true);
        	active = false;
        	onError(currentName, exception);
        	
        }
        finally
        {
        	dequeue();
        }
    }

    /**
     * The flag is static, so aborting one request marks every instance as aborted.
     */
    public void setAborted(boolean flag)
    {
        aborted = flag;
        connection.close(true);
    }

    /**
     * Body layout: the magic prefix, then blocks of a 3-char tag, a 7-digit decimal length and
     * that many payload bytes. For example, "IMG0000005" is followed by 5 bytes. Any exception,
     * such as a short body or a non-numeric length, ends parsing quietly. Blocks already passed to
     * onData stay delivered.
     */
    private void parseResponse(byte abyte0[])
    {
        String s1 = null;
        String s2 = null;
        boolean flag = false;
        try {
	        if (abyte0 != null && abyte0.length > 0)
	        {
	        	String header = new String(abyte0, 0, magic.length());
	        	
	        	if (magic.equals(header))
	        	{
	        		boolean flag1 = true;
	        		String s3 = null;
	        		String s4 = null;
	        		int blockStartIndex = magic.length();
	        		
	        		while(flag1)
	        		{
	        			s3 = new String(abyte0, blockStartIndex, 3);
	        			blockStartIndex += 3;
	        			s4 = new String(abyte0, blockStartIndex, 7);
	        			int len = Integer.parseInt(s4);
	        			blockStartIndex += 7;
	        			onData(s3, abyte0, blockStartIndex, len);
	        			blockStartIndex += len;
	        			// Parsing stops when the offset reaches or passes the end of the body. A
	        			// trailing partial header therefore throws and is swallowed.
	        			if(blockStartIndex >= abyte0.length)
	        				flag1 = false;
	        		}
	        	}
	        }
	        System.gc();
        } catch (Exception e) {
        	
        }
    }

    /**
     * Same block framing as parseResponse, starting at offset i. A bad length throws
     * NumberFormatException to the caller.
     */
    public final void handleBlocks(byte abyte0[], int i)
    {
        boolean flag = true;
        String s1 = null;
        String s2 = null;
        while(flag)
        {
            s1 = new String(abyte0, i, 3);
            i += 3;
            s2 = new String(abyte0, i, 7);
            int len = Integer.parseInt(s2);
            i += 7;
            
            if("RII".equals(s1))
            {
            	
                handleResourceReply(abyte0, i, len);
            }
            else if("CUT".equals(s1))
            {
                handleUpdateInfo(abyte0, i, len);
            } else
            {
                dispatchCommand(s1, abyte0, i, len);
            }
            i += len;
            if(i >= abyte0.length)
                flag = false;
        }

    }

    /**
     * Reads the MUT (URL), MSG (UTF-8 text) and FUD fields. A FUD value equal to "true" in any
     * case marks a forced update. A missing MUT or MSG leaves the previous updateUrl or message in
     * place.
     */
    private void handleUpdateInfo(byte abyte0[], int i, int j)
    {
        Hashtable hashtable = new Hashtable(4);
        ResourceStore resources = GameManager.resources;
        parseFields(hashtable, abyte0, i, j);
        Point point = (Point)hashtable.get("MUT");
        if(point != null)
            updateUrl = new String(abyte0, point.start, point.length);
        Point point1 = (Point)hashtable.get("MSG");
        if(point1 != null)
            try
            {
                message = new String(abyte0, point1.start, point1.length, "UTF-8");
            }
            catch(UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
            }
        Point point2 = (Point)hashtable.get("FUD");
        if(point2 != null)
        {
            String s = new String(abyte0, point2.start, point2.length);
            forcedUpdate = s.toLowerCase().equals("true");
            if(forcedUpdate)
            {
                // A forced update persists the URL and message and resets the check time to "0".
                // It also records the running MIDlet-Version.
                resources.setString("NEW_MIDLET_URL", updateUrl);
                resources.setString("NEW_SWAVAILABLE_MSG", message);
                resources.setString("UPDCHKTIME", String.valueOf(0));
                resources.setString("MIDLET_VERSION", GameManager.midlet.getAppProperty("MIDlet-Version"));
            }
        } else
        {
            forcedUpdate = false;
        }
        // IS_FORCED_UPDATE is written and saved on every call, whether or not FUD was present.
        resources.setString("IS_FORCED_UPDATE", !forcedUpdate ? "0" : "1");
        resources.saveUpdatedSettings();
    }

    private void handleResourceReply(byte abyte0[], int i, int j)
    {
        String s = null;
        String s1 = null;
        Hashtable hashtable = new Hashtable(10);
        parseFields(hashtable, abyte0, i, j);
        Point point = (Point)hashtable.get("RID");
        if(point != null)
        {
            s = new String(abyte0, point.start, point.length);
            // The id is cut at the first ':' unless the colon is at index 0. For example, "logo:3"
            // becomes "logo".
            int k = s.indexOf(':');
            if(k > 0)
                s = s.substring(0, k);
        }
        Point point1 = (Point)hashtable.get("RTY");
        if(point1 != null)
            s1 = new String(abyte0, point1.start, point1.length);
        Point point2 = (Point)hashtable.get("RVA");
        dispatchContent(s1, s, abyte0, point2.start, point2.length);
    }

    /**
     * Fills the table with name -> Point(start, length) for the fields within [i, i+j). Each field
     * is a 3-char name, a 7-digit length and the value. The Points index into the given array and
     * do not copy it. A repeated name keeps its last value. For example, "MUT0000004abcd" at i
     * gives Point(i+10, 4).
     */
    public static final void parseFields(Hashtable hashtable, byte abyte0[], int i, int j)
    {
        boolean flag = true;
        int k = i;
        String s = null;
        int l = 0;
        boolean flag1;
        while(flag)
        {
            s = new String(abyte0, k, 3);
            k += 3;
            flag1 = false;
            // skip forward until a 7-digit length field parses
            for(; !flag1 && k - i < j;)
                try
                {
                    String s1 = new String(abyte0, k, 7);
                    l = Integer.parseInt(s1);
                    flag1 = true;
                }
                catch(NumberFormatException _ex)
                {
                    k++;
                }

            k += 7;
            Point point;
            (point = new Point()).start = k;
            point.length = l;
            k += l;

            // The field that reaches or crosses the range end is still stored.
            if(k - i >= j)
                flag = false;
            hashtable.put(s, point);
        }

    }

    public static void showError(Exception exception)
    {
        if(exception != null)
        {
        	StringBuffer stringbuffer = new StringBuffer(GameManager.resources.getString(99));
        	// ConnectionNotFoundException is a subclass of IOException, so it must be tested first
        	// to get its own text. A SecurityException gets no suffix. Other exceptions append
        	// getMessage(), which appends "null" when the message is null.
        	if (exception instanceof ConnectionNotFoundException) {
        		
        		stringbuffer.append(" ").append(GameManager.resources.getString(75));
        	} else if (exception instanceof IOException) {
        		
        		stringbuffer.append(" ").append(GameManager.resources.getString(150));
        	} else if (exception instanceof NullPointerException) {
        		
        		stringbuffer.append(" ").append(GameManager.resources.getString(147));
        	} else if (!(exception instanceof SecurityException)) {
        		
        		stringbuffer.append(" ").append(exception.getMessage());
        	}
        	MessageBox.getInstance().show(stringbuffer.toString(), 4000L, 200);
        }
    }
}
