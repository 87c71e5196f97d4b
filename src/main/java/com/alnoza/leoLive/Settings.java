/*
 * Holds the MIDlet's configuration and tracking state in one object. The constructor sets built-in
 * defaults, lets JAD attributes override the server and website, then fills the fields from three
 * RMS record stores: conf_prefs, conf_running and conf_sms. Each store keeps a single record, id
 * 1, written field by field with a DataOutputStream. Each load method reads the fields back in
 * exactly the same order. When a load fails, it assigns defaults and writes them back, so the next
 * launch finds a record. Several setters also push state into static fields of GpsTrackLive:
 * tracking state, command types and device flags.
 */
package com.alnoza.leoLive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Building an instance opens and may create record stores and writes GpsTrackLive statics, so it
 * needs a running RMS and should be created once the platform is known.
 */
public final class Settings
{    
    //  Tracking running state information
    public int mode;
    // SMS info
    public String phone1;
    public String phone2;
    /**
     * The two phone, interval and format pairs are persisted only in conf_sms, phone1's triple
     * first; save() does not write them, only saveSmsConf does.
     */
    public int interval1Minutes;
    public int interval2Minutes;
    public int format1;
    public int format2;
    // Preferences info
    private int gpsSourceOption;
    /**
     * getGpsDescription recognises 0, 1, 2, 3, 4 and 6; with 1 it also shows btAddress, and any
     * other value is reported as "Undefined".
     */
    private int gpsSource;
    /**
     * Defaults to 4 when no prefs record exists, as does updateIntervalB.
     */
    private int updateIntervalA;
    private int updateIntervalB;
    public int units;
    private String btAddress;
    private String btName;
    /**
     * setComPort guarantees a "COM" substring, but a value loaded from conf_prefs is taken as
     * stored, or null if it was empty.
     */
    private String comPort;
    private String userAgent;
    /**
     * Default is "guest" plus a number from 0 to 8191, built in loadPrefs.
     */
    private String accountName;
    private String accountPassword;
    public int uploadRate;
    private String userName;
    private String userPassword;
    /**
     * isLoggedIn treats any value of zero or less as logged out.
     */
    private int userId;
    
    private boolean wtkFlag = false;
    
    /**
     * True only when the platform string is exactly "SunMicrosystems_wtk"; set before loadPrefs
     * runs.
     */
    public boolean simulatorMode;   
    // server configuration
    private int accountType;
    /**
     * Ports are not persisted: they come from the constructor or the GpsTrackLive-Server attribute
     * on every launch.
     */
    private int primaryPort;
    private int alternatePort;
    /**
     * Chooses which address, port and website the getters return; not persisted, so it starts
     * false each launch.
     */
    private boolean useAlternateServer;
    
    public String primaryServer;
    public String alternateServer;
    /**
     * Only used as the fallback for primaryServer and alternateServer in loadPrefs, so it must be
     * set before loadPrefs is called.
     */
    private String defaultServer;
    
    public String website;
    public String testWebsite;
    // App info
    private String version;
    private String appName;
    
    // State information
    public int trackTimeZone;
    public int trackSessionId;
    public short lastSequence;
    public int lastTimestamp;
    public String trackName;
    public boolean trackOpen;
    
    // Send Task preferences
    public int counter;
    /**
     * Defaults to 3 and is exposed through getSubmitInterval.
     */
    private int sendIntervalSec;
    public int retryCount;
    public boolean sendEnabled;
    public boolean secureFlag;
    public int pollRate;
    public boolean autoReset;
    public boolean resetFlag;
    /**
     * Change it through setTracking so GpsTrackLive's tracking state follows; loadPrefs calls
     * setTracking after reading it.
     */
    public boolean trackingEnabled;
    public boolean enableFeature = true;

    public int deviceId;
    public String mainHost;
    public String sessionKey;
    public int timeout;
    public int initialDelay;
    public int pointsPerPacket;
    public boolean compression;
    /**
     * Read from conf_prefs in its own step, so a record that ends before it still loads; defaults
     * to true.
     */
    public boolean trackOnStart = true;
    // Options of the settings forms, stored after trackOnStart
    public int displayFlags;
    public int bottomBarHeight;
    public int sendMode;
    private int logLevel;
    public boolean logNmea;
    public String storagePath;
    private int serverId;
    public int uploadInterval;
    public boolean flushTcp;
    public boolean openGprs;
    public boolean menuOrderNormal;
    public boolean disableBt;
    public boolean fix411Error;
    public boolean smsActive;
    // Options no form sets
    public boolean alertsEnabled = false;
    public boolean logToConsole = false;
    public boolean averageAltitude = false;
    public boolean hexEnabled = true;
    public boolean netActive = true;
    private String baudRate = "9600";
    public int gliderType = 0;
    public String gliderName = "";
    public int problemType;
    public String ipServerAddress;
    public int ipLookupLimit = 30;
    public int loginTimeout = 30;
    public int loginMaxCount = 30;

    // VERY IMPORTANT: make sure to add the new entry to the string
    // below.
    
    // Site list
    public String[] siteNames = 
    {
        "NONE",
        "ParaglidingForum", 
        "XcDHV", 
        "Sky.gr",
        "XcPortugal", 
        "XcBrazil", 
        "ForoParapente", 
    };
    
    /**
     * Parallel to siteNames by index, so "Sky.gr" at index 3 maps to id 2; both arrays must keep
     * the same length and order.
     */
    public int[] serverIds = {0,1,5,2,3,4,7};
    
    // debug vector
    public String[] nmeaSentences = { 
                                    "$GPGSA,A,3,28,26,10,27,08,,,,,,,,3.3,1.8,2.8*33", 
                                    "$GPRMC,064311.000,A,4037.5850,N,02256.9050,E,1.07,213.69,151007,,*09", 
                                    "$GPGGA,064312.000,4037.5850,N,02256.9050,E,1,05,1.8,6.4,M,36.1,M,,0000*69",
                                };
    // defaults
    public Settings()
    {
        // The steps that follow must stay in order. Server defaults and JAD overrides come first,
        // because loadPrefs copies defaultServer when no record exists. A stored conf_prefs record
        // then replaces primaryServer and alternateServer.
        this.appName = "GpsTrackLive (java)";
        this.version = "1.5.68";
        // Not persisted.
        this.initialDelay = 25;

        this.useAlternateServer = false;
        String javaPlatform = GpsTrackLive.getPlatform();
        
        // A null platform string makes toLowerCase throw NullPointerException; the catch then
        // leaves every device flag at its initial value.
        try
        {
            /*
             * Check for operating System
             */
            if (javaPlatform.toLowerCase().startsWith("sony")) {
            	// sonyDevice and sxg75Device must be set before loadPrefs, whose defaults for
            	// sendEnabled and tracking depend on them.
            	GpsTrackLive.sonyDevice = true;
            } else if (javaPlatform.toLowerCase().startsWith("sxg75")) {
            	GpsTrackLive.sxg75Device = true;
            	// sxgDevice is declared last, but its "= false" initializer runs before this
            	// constructor body, so this true value sticks.
            	this.sxgDevice = true;
            }
            
            if (javaPlatform.equals("SunMicrosystems_wtk")) {
                this.wtkFlag = false;
                this.simulatorMode = true;
            } else {
            	this.wtkFlag = false;
            	this.simulatorMode = false;
            }
        }
        catch(Exception exc)
        {
            // do nothing
        }

    	/*
    	 *  ################################
    	 *  SERVER VARIABLES, MODIFY AS YOU NEED
    	 *  ################################
    	 */
        this.primaryPort = 997;
        this.alternatePort = 995;

        this.mainHost = "www.tracker.example";
        this.website = "www.tracker.example";
        this.testWebsite = "test.tracker.example";
        this.primaryServer = "203.0.113.10";
        
        // IMPLEMENT FAILOVER MECHANISM HERE !!!!
        this.alternateServer = "203.0.113.10";
        this.defaultServer = "203.0.113.10";
        // JAD attributes point the client at another server; a value may carry :port
        String attr = appProperty("GpsTrackLive-Server");
        if (attr != null) {
        	int colon = attr.indexOf(':');
        	if (colon > 0) {
        		// "host.example:8080" sets both ports to 8080 and leaves attr as "host.example". A
        		// colon at index 0 is not split. A non-numeric port makes parseInt throw out of
        		// the constructor.
        		this.primaryPort = this.alternatePort = Integer.parseInt(attr.substring(colon + 1));
        		attr = attr.substring(0, colon);
        	}
        	// If a conf_prefs record exists, loadPrefs overwrites primaryServer and
        	// alternateServer with the stored values, so only defaultServer and the ports keep
        	// this override.
        	this.primaryServer = this.alternateServer = this.defaultServer = attr;
        }
        // mainHost and website are not persisted, so this override holds on every launch.
        if ((attr = appProperty("GpsTrackLive-Website")) != null)
        	this.mainHost = this.website = attr;
        if ((attr = appProperty("GpsTrackLive-TestWebsite")) != null)
        	this.testWebsite = attr;
        int colon = this.mainHost.indexOf(':');
        // Any port in mainHost is dropped and primaryPort used: a mainHost of "h:8080" with port
        // 997 gives "h:997".
        this.ipServerAddress = (colon > 0 ? this.mainHost.substring(0, colon) : this.mainHost) + ":" + this.primaryPort;

    	// Tracking info
        this.mode = 0;
        
        // And then read the preference records
        loadPrefs();
        loadRunningConf();
        loadSmsConf();
    }
    
    private static String appProperty(String key)
    {
        // Returns null when no MIDlet instance exists yet or the JAD lacks the key.
        GpsTrackLive midlet = GpsTrackLive.getInstance();
        return midlet == null ? null : midlet.getAppProperty(key);
    }

    // writes the preferences and the running record
    public final void save()
    {
        // The SMS record is not part of this; callers must call saveSmsConf separately.
        this.savePrefs();
        this.saveRunningConf();
    }

    public final int getLogLevel()
    {
        return this.logLevel;
    }

    public final void setLogLevel(int level)
    {
        this.logLevel = level;
    }

    public final boolean isAlertsEnabled()
    {
        return this.alertsEnabled;
    }

    public final String getBaudRate()
    {
        return this.baudRate;
    }

    // the live send interval in seconds
    public final int getSubmitInterval()
    {
        return this.sendIntervalSec;
    }

    // the Leonardo server id, one of serverIds
    public final int getLeonardoServer()
    {
        return this.serverId;
    }

    public final void setLeonardoServer(int id)
    {
        this.serverId = id;
    }

    // the socket address of the tracking server
    public final String getServerUrl()
    {
        return getServerAddress() + ":" + getServerPort();
    }

    // the phone's offset from GMT in minutes
    public final int getTimeZone()
    {
        // The raw offset is in milliseconds and excludes daylight saving, so a zone at +2:00 gives
        // 7200000 / 60000 = 120.
        return java.util.TimeZone.getDefault().getRawOffset() / 60000;
    }

    public final String getAuthor()
    {
        // Null when the JAD has no vendor or no MIDlet instance exists.
        return appProperty("MIDlet-Vendor");
    }

    // "Fix Menu Order" swaps the command types of Next and Options
    public final void setMenuOrderNormal(boolean normal)
    {
        this.menuOrderNormal = normal;
        // With normal true, Next gets STOP and Options gets SCREEN; false swaps them. These
        // statics are shared by the whole application.
        GpsTrackLive.nextCommandType = normal ? Command.STOP : Command.SCREEN;
        GpsTrackLive.optionsCommandType = normal ? Command.SCREEN : Command.STOP;
    }

    // pauses or resumes tracking
    public final void setTracking(boolean flag)
    {
        this.trackingEnabled = flag;
        
        if (this.trackingEnabled == false)
        {
        	// Pausing and resuming both set subState to 1 and differ only in the main state value.
        	GpsTrackLive.trackingState = 1;
        	GpsTrackLive.trackingSubState = 1;
        }
        else
        {
        	GpsTrackLive.trackingState = 6;
        	GpsTrackLive.trackingSubState = 1;
        }
    }
    
    // for alternate ports usage
    public final boolean isAlternateServer()
    {
    	return this.useAlternateServer ;
    }
    
    // the alternate server's website is on port 81, unless the host names its own port
    public final boolean usesAlternatePort()
    {
    	// With the alternate server on, testWebsite "test.tracker.example" gives true, while
    	// "test.tracker.example:8080" gives false.
    	return this.useAlternateServer && getWebsite().indexOf(':') < 0;
    }

    // for alternate ports usage
    public final void setAlternateServer(boolean flag)
    {
    	this.useAlternateServer = flag;
    }

   
    public final String getAppName()
    {
        return this.appName;
    }
    
    public final String getVersion()
    {
        return this.version;
    }
   
    public final String getServerAddress()
    {
    	// May return null if conf_prefs held an empty server string, since loadPrefs turns "" into
    	// null.
    	String temp = this.primaryServer;
    	// for alternate ports usage
    	if (useAlternateServer)
    		temp = this.alternateServer;
    	
    	return temp;
    }
    
    public final String getWebsite()
    {
    	// With the alternate server on, this returns testWebsite, not website.
    	String temp = this.website;
    	// for alternate ports usage
    	if (useAlternateServer)
    		temp = this.testWebsite;
    	return temp;
    }

    public final int getServerPort()
    {
    	// Both ports may be equal when GpsTrackLive-Server carried a port.
    	int temp = this.primaryPort;
    	// for alternate ports usage
    	if (useAlternateServer)
    		temp = this.alternatePort;
    	
    	return temp;
    }  
    
    public final int getAccountType()
    {
		return this.accountType;
    }
    
    public final void setAccountType(int accountType)
    {
		this.accountType = accountType;
    }
    
    public final boolean isDemoMode()
    {
    	// demo mode is not supported
        return false;
    }
    
    public final int getGpsSourceOption()
    {
        return this.gpsSourceOption;
    }
    
    public final void setGpsSourceOption(int newSource)
    {
        this.gpsSourceOption = newSource;
    }
    
    public final int getGpsSource()
    {
        return this.gpsSource;
    }
    
    public final void setGpsSource(int newSource)
    {
        this.gpsSource = newSource;
    }
    
    public final int getUpdateIntervalA()
    {
        return this.updateIntervalA;
    }
    
    public final void setUpdateIntervalA(int interval)
    {
        this.updateIntervalA = interval;
    }   
    
    public final int getUpdateIntervalB()
    {
        return this.updateIntervalB;
    }
    
    public final void setUpdateIntervalB(int interval)
    {
        this.updateIntervalB = interval;
    }   
  
    public final String getBtAddress()
    {
        return this.btAddress;
    }
    
    public final void setBtAddress(String newAddress)
    {
        this.btAddress = newAddress;
    }
    
    public final String getBtName()
    {
        return this.btName;
    }
    
    public final void setBtName(String newName)
    {
        this.btName = newName;
    }
    
    public final String getComPort()
    {
        return this.comPort;
    }
    
    public final void setComPort(String newPort)
    {
    	// ensure that we begin with COM when saving config
    	if (newPort.toUpperCase().indexOf("COM") == -1) {
    		// The check ignores case and looks anywhere in the string: "3" becomes "COM3", while
    		// "com3" and "/dev/COM1" are kept unchanged. A null argument throws
    		// NullPointerException.
    		this.comPort = new StringBuffer("COM").append(newPort).toString();
    	} else {
    		this.comPort = newPort;
    	}
    }
    
    public final String getUserAgent()
    {
        return this.userAgent;
    }
    
    public final void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }
    
    public final String getAccountName()
    {
        return this.accountName;
    }
    
    public final void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }
    
    public final String getAccountPassword()
    {
        return this.accountPassword;
    }
    
    public final void setAccountPassword(String accountPassword)
    {
        this.accountPassword = accountPassword;
    }
    
    // Session Info
    public final void setUserId(int id)
    {
        this.userId = id;
    }
    
    public final void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    public final void setUserPassword(String userPassword)
    {
        this.userPassword = userPassword;
    }
    
    // logon info
    public final boolean isLoggedIn()
    {
        // A userId of zero or less, a user name starting with "guest", or a password of "guest"
        // or "" each mean logged out. A null password passes these checks. userName is
        // dereferenced, so it must not be null here.
        boolean result = true;
        
        // a 0 session or guest login means not logged in
        if ((this.userId <= 0) ||
            (this.userName.startsWith("guest")) ||
            ("guest".equals(this.userPassword)) ||
            ("".equals(this.userPassword)))
        {
            // Fresh defaults (userId 0, userName "guest") give false. A userId of 42 with userName
            // "pilot" and password "x" gives true.
            result = false;
        }
        
        return result;
    }
    
    public final int getUserId()
    {
        return this.userId;
    }
    
    public final String getUserName()
    {
        return this.userName;
    }

    public final String getUserPassword()
    {
        return this.userPassword;
    }
    
    // GPS description
    public final String getGpsDescription()
    {
        String result ;
        // Value 5 has no branch and falls through to "Undefined".
        if (this.gpsSource == 1)
        {
            if (this.btAddress != null)
                result = new StringBuffer("BT ").append(this.btAddress).toString();
            else
                result = "BT Not yet selected";
        }
        else if (this.gpsSource == 2)
        {
            result = "GPS via Serial";
        }
        else if (this.gpsSource == 3) 
        {
            result = "Simulated GPS";
        }
        else if (this.gpsSource == 4) 
        {
            result = "Internal GPS";
        }
        else if (this.gpsSource == 6) 
        {
            result = "WinMobile GPS";
        }
        else if (this.gpsSource == 0) 
        {
            result = "Not yet selected";
        }
        else
        {
            result = "Undefined";
        }
        return result;
    }
    
    /**
     * Saves the SMS info to the persistent record store
     */
    public final void saveSmsConf()
    {
        // First get the record store open
        RecordStore recordStore = null;
        try
        {
            // true creates the store on first save. If opening fails, the error is logged at level
            // 2 and nothing is written.
            recordStore = RecordStore.openRecordStore("conf_sms", true);
        }
        catch (RecordStoreException rse)
        {
            GpsTrackLive.log((byte) 2, 
                new StringBuffer("Preferences.save (SMS): Exception: ")
                        .append(rse.getMessage())
                        .toString());
            
            return;
        }

        // Now convert the class members to a byte array
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream das = new DataOutputStream(bas);
        
        try
        {
            // Layout: UTF phone1, int, int, UTF phone2, int, int. loadSmsConf reads the same
            // sequence, and nullToEmpty keeps writeUTF from receiving null.
            das.writeUTF(nullToEmpty(this.phone1));
            das.writeInt(this.interval1Minutes);
            das.writeInt(this.format1);
            das.writeUTF(nullToEmpty(this.phone2));
            das.writeInt(this.interval2Minutes);
            das.writeInt(this.format2);
            byte[] data = bas.toByteArray();
            
            // Now add or update the record
            if(recordStore.getNumRecords() == 0)
            {
                // add a record
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            
            das.close();
            recordStore.closeRecordStore();
        }
        catch (Exception e) 
        { 
            // do nothing
        }
    }
    
    private void loadSmsConf()
    {
        RecordStore recordStore = null;
        DataInputStream dis = null;
        try
        {
            //  Get the record store info
            recordStore = RecordStore.openRecordStore("conf_sms", false);
    
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            
            // After a successful load, an unset phone comes back as null through emptyToNull,
            // while the fallback below sets "".
            this.phone1 = emptyToNull(dis.readUTF());
            this.interval1Minutes = dis.readInt();
            this.format1 = dis.readInt();
            this.phone2= emptyToNull(dis.readUTF());
            this.interval2Minutes= dis.readInt();
            this.format2= dis.readInt();
            
            dis.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ioe)
        {
            // use defaults
        	this.phone1 = "";
        	this.interval1Minutes = 0;
        	this.format1 = 0;
        	this.phone2 = "";
        	this.interval2Minutes = 0;
        	this.format2 = 0;
        	
            // Creates conf_sms with these defaults so the next load succeeds.
            this.saveSmsConf();
        }
    }
    
    /**
     * Saves the running info to the persistent record store
     */
    public final void saveRunningConf()
    {
        // First get the record store open
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("conf_running", true);
        }
        catch (RecordStoreException rse)
        {
            GpsTrackLive.log((byte) 2, 
                new StringBuffer("Preferences.save (RUNNING): Exception: ")
                        .append(rse.getMessage())
                        .toString());
            
            return;
        }

        // Now convert the class members to a byte array
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream das = new DataOutputStream(bas);
        
        try
        {
            // Layout: int, int, short, int, UTF trackName, boolean. loadRunningConf must read the
            // same sequence.
            das.writeInt(this.trackTimeZone);
            das.writeInt(this.trackSessionId);
            das.writeShort(this.lastSequence);
            das.writeInt(this.lastTimestamp);
            das.writeUTF(nullToEmpty(this.trackName));
            das.writeBoolean(this.trackOpen);
            
            byte[] data = bas.toByteArray();
            
            // Now add or update the record
            if(recordStore.getNumRecords() == 0)
            {
                // add a record
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            
            das.close();
            recordStore.closeRecordStore();
        }
        catch (Exception e) 
        { 
            // do nothing
        }
    }
    
    private void loadRunningConf()
    {
        RecordStore recordStore = null;
        DataInputStream dis = null;
        try
        {
            //  Get the record store info
            recordStore = RecordStore.openRecordStore("conf_running", false);
    
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            
            this.trackTimeZone = dis.readInt();
            this.trackSessionId = dis.readInt();
            // Stored as two bytes, so it round-trips the full short range.
            this.lastSequence = dis.readShort();
            this.lastTimestamp = dis.readInt();
            this.trackName = emptyToNull(dis.readUTF());
            this.trackOpen = dis.readBoolean();
            
            dis.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ioe)
        {
            // use defaults
        	this.trackTimeZone = 0;
        	this.trackSessionId = 0;
        	this.lastSequence = 0;
        	this.lastTimestamp = 0;
        	this.trackName = "";
        	this.trackOpen = false;
        	
            // Creates conf_running with these defaults so the next load succeeds.
            this.saveRunningConf();
        }
    }
    
    // save any changes made to the settings
    public final void savePrefs()
    {
		// first get the record store open
		RecordStore recordStore = null;
		try
		{
		    // The log text names the store only as "Preferences.save", unlike the other two save
		    // methods.
		    recordStore = RecordStore.openRecordStore("conf_prefs", true);
		}
		catch (RecordStoreException rse)
		{
		    GpsTrackLive.log((byte) 2, 
		        new StringBuffer("Preferences.save : Exception: ")
		                .append(rse.getMessage())
		                .toString());
		    
		    return;
		}

		// now convert the class members to a byte array
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(bas);

		try
		{
            // The order is the file format. Fields through pointsPerPacket are read in loadPrefs'
            // main block. trackOnStart is read next on its own, then the form options. Add any new
            // field at the end and read it in a new step so older records still load.
            das.writeInt(this.gpsSourceOption);
            das.writeInt(this.gpsSource);
            das.writeInt(this.units);
            das.writeInt(this.updateIntervalA);
            das.writeInt(this.updateIntervalB);
            das.writeUTF(nullToEmpty(this.btAddress));
            das.writeUTF(nullToEmpty(this.btName));
            das.writeUTF(nullToEmpty(this.comPort));
            das.writeUTF(nullToEmpty(this.userAgent));
            das.writeUTF(nullToEmpty(this.accountName));
            das.writeUTF(nullToEmpty(this.accountPassword));
            das.writeInt(this.accountType);
            das.writeBoolean(this.autoReset);
            das.writeBoolean(this.resetFlag);
            das.writeBoolean(this.trackingEnabled);
            das.writeInt(this.deviceId);
            das.writeInt(this.sendIntervalSec);
            das.writeInt(this.retryCount);
            das.writeBoolean(this.sendEnabled);
            das.writeInt(this.userId);
            das.writeUTF(nullToEmpty(this.userName));
            das.writeUTF(nullToEmpty(this.userPassword));
            das.writeInt(this.pollRate);
            das.writeBoolean(this.secureFlag);
            das.writeUTF(nullToEmpty(this.primaryServer));
            das.writeUTF(nullToEmpty(this.alternateServer)); 
            das.writeBoolean(this.compression);          
            das.writeUTF(nullToEmpty(this.sessionKey));
            das.writeInt(this.timeout);
            das.writeInt(this.uploadRate);
            das.writeInt(this.pointsPerPacket);
            // Sits between the two groups, matching loadPrefs' separate read.
            das.writeBoolean(this.trackOnStart);
            das.writeInt(this.displayFlags);
            das.writeInt(this.bottomBarHeight);
            das.writeInt(this.sendMode);
            das.writeInt(this.logLevel);
            das.writeBoolean(this.logNmea);
            das.writeUTF(nullToEmpty(this.storagePath));
            das.writeInt(this.serverId);
            das.writeInt(this.uploadInterval);
            das.writeBoolean(this.flushTcp);
            das.writeBoolean(this.openGprs);
            das.writeBoolean(this.menuOrderNormal);
            das.writeBoolean(this.disableBt);
            das.writeBoolean(this.fix411Error);
            das.writeBoolean(this.smsActive);
			
			// Each save rewrites the whole record, so fields missing from an older record are
			// added on the first save after loading.
			byte[] data = bas.toByteArray();
			
			// now add or update the record
			if(recordStore.getNumRecords() == 0)
			{
			    recordStore.addRecord(data, 0, data.length);
			}
			else
			{
			    recordStore.setRecord(1, data, 0, data.length);
			}
			
			das.close();
			recordStore.closeRecordStore();
		}
		catch (Exception e) 
		{ 
		    // do nothing
		}		
    }

    private static String nullToEmpty(String s)
    {
        // writeUTF throws on null, so every string is written as "" instead.
        return (null != s) ? s : "";
    }
    
    private static String emptyToNull(String s)
    {
        // s comes from readUTF and is never null here; "" is returned as null, matching
        // nullToEmpty on save.
        return (s.length() > 0) ? s : null;
    }
    
    public final void resetPrefs()
    {
        try
        {	
            // A RecordStoreException from any deletion, such as a store that does not exist, stops
            // the remaining deletions and the reload.
            RecordStore.deleteRecordStore("conf_prefs");
            RecordStore.deleteRecordStore("conf_running");
            RecordStore.deleteRecordStore("conf_sms");
        }
        catch (RecordStoreException rse)
        {
            GpsTrackLive.log((byte) 2, 
                new StringBuffer("Preferences.reset : Exception: ")
                        .append(rse.getMessage())
                        .toString());
            return;
        }
        
        // The deleted stores fail to open, so each load assigns its defaults and saves them again.
        this.loadPrefs();
        this.loadRunningConf();
        this.loadSmsConf();
    }

    /**
     * Reads in three steps that share dis: the main block, trackOnStart, then the form options.
     * Each later step can fail on its own and then applies its own defaults and saves.
     */
    private void loadPrefs()
	{
		// first get the record stores
		RecordStore recordStore = null;
		DataInputStream dis = null;
		
		try
		{
    		//  get the record store info
    		recordStore = RecordStore.openRecordStore("conf_prefs", false);
    
    		// Record id 1 is the only record each save method writes.
    		byte[] data = recordStore.getRecord(1);
    		ByteArrayInputStream bis = new ByteArrayInputStream(data);
    		dis = new DataInputStream(bis);

            this.gpsSourceOption = dis.readInt();
            this.gpsSource = dis.readInt();
            this.units = dis.readInt();
            this.updateIntervalA = dis.readInt();
            this.updateIntervalB = dis.readInt();
            this.btAddress = emptyToNull(dis.readUTF());
            this.btName = emptyToNull(dis.readUTF());
            this.comPort = emptyToNull(dis.readUTF());
            this.userAgent = emptyToNull(dis.readUTF());
            this.accountName = emptyToNull(dis.readUTF());            
            this.accountPassword = emptyToNull(dis.readUTF());
            this.accountType = dis.readInt();
            this.autoReset = dis.readBoolean();
            this.resetFlag = dis.readBoolean();
            this.trackingEnabled = dis.readBoolean();
            // Pushes the loaded flag into GpsTrackLive's tracking state before the remaining
            // fields are read.
            setTracking(this.trackingEnabled);
            this.deviceId = dis.readInt();
            this.sendIntervalSec = dis.readInt();
            this.retryCount = dis.readInt();
            this.sendEnabled = dis.readBoolean();
            this.userId = dis.readInt();
            this.userName = emptyToNull(dis.readUTF());
            this.userPassword = emptyToNull(dis.readUTF());
            this.pollRate = dis.readInt();
            this.secureFlag = dis.readBoolean();
            this.primaryServer = emptyToNull(dis.readUTF());
            this.alternateServer = emptyToNull(dis.readUTF());
            this.compression = dis.readBoolean();          
            this.sessionKey = emptyToNull(dis.readUTF());
            this.timeout = dis.readInt();
            this.uploadRate = dis.readInt();
            this.pointsPerPacket = dis.readInt();
    		
		}
		catch (Exception e1)
		{
            // use default values
            this.gpsSourceOption = 0;
            this.gpsSource = 0;
            this.units = 0;
            this.updateIntervalA = 4;
            this.updateIntervalB = 4;  
            this.btAddress = null;
            this.btName = null;
            this.comPort = null;
            this.userAgent = null;
            Random random = new Random(System.currentTimeMillis());
            // Masking keeps the low 13 bits, so the result is 0 to 8191 even when Math.abs returns
            // a negative value: nextInt 10000 gives 10000 & 8191 = 1808, so the name is
            // "guest1808".
            int randomDigits = Math.abs(random.nextInt()) & 0x1FFF;
            this.accountName = new StringBuffer("guest").append(randomDigits).toString();
            this.accountPassword = "guest";
            this.accountType = 0;
            this.autoReset = false;
            this.resetFlag = true;
            this.deviceId = 0;
            this.sendIntervalSec = 3;
            this.retryCount = 0;
            // Relies on the device flags the constructor set before calling loadPrefs.
            if ((GpsTrackLive.sonyDevice==true) || (GpsTrackLive.sxg75Device==true)) { 
               	this.sendEnabled = true;
            } else {
            	this.sendEnabled = false;
            }
            
            // Sony devices start paused; all others start tracking.
            if (GpsTrackLive.sonyDevice)
            	this.setTracking(false);
            else
            	this.setTracking(true);

            this.userId = 0;
            this.userName = "guest";
            this.userPassword = "guest";
            this.pollRate = 27;
            this.secureFlag = false;
            // defaultServer carries any GpsTrackLive-Server override, so a fresh install starts on
            // that host.
            this.primaryServer = this.defaultServer;
            this.alternateServer = this.defaultServer;
            this.compression = false;
            this.sessionKey = "";
            this.timeout = 1;
            this.uploadRate = 0;
            this.pointsPerPacket = 2;
			
            // The record written here holds trackOnStart and the form options at their field
            // initial values. The steps below then correct them and save again.
            this.savePrefs();            
		}
		// stored separately so older records without this field still load
		try {
			// When the main block failed because no store exists, dis is still null, so this read
			// throws NullPointerException and also lands in the catch. An older record that ends
			// after pointsPerPacket hits end of stream instead.
			this.trackOnStart = dis.readBoolean();
		} catch (Exception exc) {
			this.trackOnStart = true;
	        // Rewrites the record so the newly added field is present next time.
	        this.savePrefs();
		}   
		// the options of the settings forms, stored after trackOnStart
		try {
			this.displayFlags = dis.readInt();
			this.bottomBarHeight = dis.readInt();
			this.sendMode = dis.readInt();
			this.logLevel = dis.readInt();
			this.logNmea = dis.readBoolean();
			this.storagePath = emptyToNull(dis.readUTF());
			this.serverId = dis.readInt();
			this.uploadInterval = dis.readInt();
			this.flushTcp = dis.readBoolean();
			this.openGprs = dis.readBoolean();
			this.menuOrderNormal = dis.readBoolean();
			this.disableBt = dis.readBoolean();
			this.fix411Error = dis.readBoolean();
			this.smsActive = dis.readBoolean();
		} catch (Exception exc) {
			// Reached for any record that ends before these fields, and on a fresh install because
			// dis is null.
			this.displayFlags = 0x1E;
			this.bottomBarHeight = 0;
			this.sendMode = 0;
			this.logLevel = 4;
			this.logNmea = false;
			this.storagePath = null;
			this.serverId = 0;
			this.uploadInterval = 2;
			this.flushTcp = false;
			this.openGprs = false;
			this.menuOrderNormal = true;
			this.disableBt = false;
			this.fix411Error = false;
			this.smsActive = true;
			this.savePrefs();
		}
		// Runs on every path, so GpsTrackLive's command types always match the loaded or default
		// value.
		setMenuOrderNormal(this.menuOrderNormal);
		
		// now close the streams
		try
		{
			// must catch the exception just in case no stream was opened
			if (null != dis)
			{
		        dis.close();
			}
			
			if (null != recordStore)
			{
			    recordStore.closeRecordStore();
			}
		}
		catch (Exception e)
		{
            // do nothing
		}
	}
    
    /**
     * Set to true by the constructor on platforms whose name starts with "sxg75".
     */
    public boolean sxgDevice = false;
}
