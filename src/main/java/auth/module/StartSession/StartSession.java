package auth.module.StartSession;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.ParseOptions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The StartSession class implements an Authentication module
 * that establishes sessions for newly inserted tokens, and disconnects
 * clients upon their token removal.  There is very limited policy support
 * for accept or deny tokens based upon their type.
 * <p>
 *   AccessControl objects are used to communicate with clients of this class.
 *   In this class, the AccessControl object is passed to the constructor of
 *   this class's client class, in isMyTokenType().
 *   The isMyTokenType() method returns a client object
 *   when it is interested in the event, and <code>null</code> otherwise.
 *   <p>
 *   Token information is passed in a Hashtable.  In this module, this
 *   information is used for policy decisions and name building only.
 *   <p>
 *   The client disconnects its session when its token is removed.
 */
public class StartSession implements Authentication
{
   protected String instanceName; // e.g. "StartSession:1"
   
   protected Hashtable policy = new Hashtable();
    /**
     *  The key is a token type (first part of the global name (type.id)),
     *  and the value is "accept" or "reject".  The special key
     *  is "default".
     *
     * <p> E.g. policy.put("zlink", "accept");
     *          policy.put("inside", "accept");
     *          policy.put("scmcard", "accept");
     *          policy.put("default", "reject");
     */

   /**
    *    The sessionType string selects the service start command
    *    used by getServiceInitCommand.  May be <code>null</code> to
    *    use the "default" command.  This is specified with
    *    the -s command-line option.
    */
   protected String sessionType = null;

   /**
    *    The sessionOptions string will be appended to the command
    *    for getServiceInitCommand.  May be <code>null</code>.
    *    This is set with the -p command-line option.
    */
   protected String sessionOptions = null;

   /**
    *   Vendor and version information is here.
    */
   protected static String version =
      new String("@(#) StartSession.java 1.5@(#)");

   /**
    *    The name of the class.
    */
   private static String name = new String("StartSession");
   
   /**
    * Values selecting which token type (raw or current) the policy is applied to
    */
   protected final String RAW_TOKEN = "raw";
   protected final String CURRENT_TOKEN = "current";
   /**
    * Set by -t for inserts and -T for redirects. Any value other than "raw" or "current" makes
    * isMyTokenType log a notice and decline the event.
    */
   protected String whichInsertToken = CURRENT_TOKEN;
   protected String whichRedirectToken = CURRENT_TOKEN;

   protected String tokenType = null;
   protected String property = null;
   /**
    * Creates a module instance.
    * @param instanceName the name of this module instance
    * @param opt  a string the command line options
    */
   public static Authentication getAuthenticationObject(String instanceName,
						     String opt)
   {
      StartSession module = new StartSession(instanceName, opt);
      return module;
   }

   /**
    *    Dummy constructor; logs an error when called.
    */
   public StartSession() {
       // With an empty policy, isMyTokenType finds no "default" entry and falls back to "reject",
       // so this instance accepts no token.
       instanceName = "--BOGUS--";
       Log.unexpectedError("AuthmoduleOK BOGUS constructor called");
   }
   
      
   protected static void usage(String errmess) 
   {
      Log.configError(errmess);
      Log.configError("usage: [-a acceptTokenType[,type,...]]"
		      +"[-r rejectTokenType[,type,...]] [-s sessionType] [-t whichtoken]");
      // A bad option ends the whole process, not just this module.
      System.exit(1);
   }

   /**
    *   Constructor.  Parse the command line.
    *   Allowed flags include: {-a acceptTokenType} {-r rejectTokenType}
    *
    *   <p>
    *
    *   E.g. "" sets policy.put("default", "accept")
    *        "-a card-inside" sets policy.put("card-inside", "accept"), 
    *                             policy.put("default", "reject") 
    *        "-r card-insid" sets policy.put("card-insid", "reject"), 
    *                             policy.put("default", "accept",) 
    *        "-a card-inside -r card-insid" sets policy.put("card-inside",
    *                                                   "accept"), 
    *                                        policy.put("card-insid",
    *                                                   "reject"), 
    *                                        policy.put("default", "reject")
    *        @param   flags (command line flags with the instance name omitted)
    */
   public StartSession(String name, String flags) 
   {
      instanceName = name;
	
      boolean specifiedAccept=false;

      // Letters followed by ':' take a value; 'p' takes none, so its value is ignored below.
      ParseOptions options = new ParseOptions(flags, "a:r:s:pt:T:o:c:");
      
      /* Process the options that have elements */
      
      for (Enumeration e = options.keys(); e.hasMoreElements();) {
         Character  chOpt = (Character)e.nextElement();
         Object     pValue = options.getValue(chOpt);
	  
         switch (chOpt.charValue()) {
         case 'T':
	     whichRedirectToken = (String) pValue;
	     break;
         case 'a':
            specifiedAccept = true;
            for ( StringTokenizer st = 
                     new StringTokenizer((String) pValue, ",");
                  st.hasMoreTokens(); )
            {
	        String type = st.nextToken();
	        // A type named in both -a and -r keeps whichever option is processed last.
	        policy.put(type, "accept");
		Log.debug(instanceName + " policy " + type + "=accept");
	     }
	     break;
         case 'c':
            property = (String) pValue;
            break;
         case 'o':
            tokenType = (String) pValue;
            break;
         case 'p':
            sessionOptions="-p";
            break;
         case 'r':
            for ( StringTokenizer st = 
		     new StringTokenizer((String) pValue, ",");
		  st.hasMoreTokens(); )
            {
	       String type = st.nextToken();
	       policy.put(type, "reject");
            }
	    break;
         case 's':
            sessionType = (String) pValue;
            break;
         case 't':
	     whichInsertToken = (String) pValue;
	     break;
         default:
            usage(instanceName+": invalid option: '"+chOpt+"'");
            break;
         }
      }
      
      // "default" can be given outright, as in "-r default". Otherwise, any -a makes unlisted
      // types rejected, and without -a they are accepted.
      if (! policy.containsKey("default")) {
	  Log.debug(instanceName + " !policy.containsKey(\"default\") is true");
	  if (specifiedAccept) {
	      policy.put("default", "reject");
	  }
	  else {
	      policy.put("default", "accept");
	  }
      }
      Log.debug(instanceName + " policy=" + policy);
   }

   /**
    *   Returns the identifying name of this Authentication module.
    */
   public String getName()
   {
      // Returns a copy, so callers cannot share the field's string object.
      return new String(instanceName);
   }

   /**
    *   Returns the version of this Authentication module.
    */
   public String getVersion()
   {
      if (version.equals("%A%")) {
         version = "Development";
      }
      return version;
   }

   /**
    *
    *   Determine the token type for authentication; if you are interested,
    *   create a client class and return it.
    *
    *   @param ht         token event-parameters in <String,Object> pairs 
    *                     for this token, such as:
    *<pre>
    *             event  only "insert" events are handled
    *             type, id        current token type and id
    *             rawType, rawId  raw token type and id
    *             cause  e.g. "redirect"
    *</pre>
    *
    *             These are used for policy decisions;
    *             the cause string selects whether the raw or current
    *             token type is checked against the policy.
    *
    *   @param access     this is the AccessControl handle
    *
    *   @return <code>null</code>        if the token is not accepted
    *
    *           <code>AuthenticationClient</code>   (generate an
    *                                                   AuthenticationClient)
    */
   public AuthenticationClient isMyTokenType(Hashtable ht, 
                                             AccessControl access)
   {
      // Event of interest?

       Log.debug("StartSession:In isMyTokenType");
      // Only "insert" events are handled; a missing event is treated the same as any other.
      String event = (String) ht.get("event");
      if (event == null || event.equals("insert") == false) {
         return null;
      }
      
      // Policy
      String tokenTypeToUse = (String) ht.get("rawType");
      
      String type = (String) ht.get("type");
      if (type == null) {
          type = "noType";
      }
      String id = (String) ht.get("id");
      if (id == null) {
          id = "noId";
      }
      String rawid = (String) ht.get("rawId");
      String cause = (String) ht.get("cause");
      if (cause == null) {
          cause = "nocause";
      }

      String accept = null;
      // Redirect events choose raw or current type by -T, all other causes by -t.
      if (cause.equals("redirect")) {
	  if (whichRedirectToken.equals(RAW_TOKEN)) {
	      accept = (String) policy.get(tokenTypeToUse);
	  }
	  else if (whichRedirectToken.equals(CURRENT_TOKEN)) {
	      accept = (String) policy.get(type);
	  }
	  else {
	      Log.notice("StartSession: Invalid token type specified: " +
			 whichRedirectToken);
	      return null;
	  }
      }
      else {
	  if (whichInsertToken.equals(RAW_TOKEN)) {
	      accept = (String) policy.get(tokenTypeToUse);
	  }
	  else if (whichInsertToken.equals(CURRENT_TOKEN)) {
	      accept = (String) policy.get(type);
	  }
	  else {
	      Log.notice("StartSession: Invalid token type specified: " +
			 whichInsertToken);
	      return null;
	  }
      }

      // An unlisted type falls back to "default", and with no default it is rejected.
      if (accept == null) {
         accept = (String) policy.get("default");
      }

      if (accept == null) {
         accept = "reject";
      }

      if (! accept.equals("accept")) {
         return null;
      }
      
      if (type.equals("mondex")) {
	  if (id.startsWith("0x")) {
	      // Mondex IDs given in hex become decimal, so "0x1F" becomes "31". Non-hex digits or
	      // values over 63 bits throw NumberFormatException.
	      Long mid = new Long(Long.parseLong(id.substring(2), 16));
	      id = mid.toString();
	  }
      }
      // The client gets the raw name "rawType.rawId" and the current name "type.id", for example
      // "mondex.31" after the conversion above.
      StartSessionClient client =
          new StartSessionClient(access,
				 this,
                                 tokenTypeToUse + "." + rawid,
				 type + "." + id,
				 sessionType,
				 sessionOptions);

      if (client == null) {
         return null;
      }

      return client;
   }
}
