package auth.module.StartxlationSession;

import auth.module.StartSession.StartSession;
import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

/**
 * Create a configurable token session level.
 */
public class StartxlationSession extends StartSession {

   protected static String version = new String
         ("@(#) StartxlationSession.java 1.4@(#)");

   private static String name = new String("StartxlationSession");

   /**
    * Create and return a StartxlationSession object.
    *
    * @param instanceName A String containing the name of the instance.
    * @param opt A String containing arguments to be passed in as option
    *                    information.
    * @return an Authentication object.
    *
    */
   public static Authentication getAuthenticationObject( 
       String instanceName, String opt )
   {
       // Each call returns a new instance built with the two-argument constructor, so instanceName
       // and opt reach StartSession.
       StartxlationSession session = 
         new StartxlationSession( instanceName, opt );

       return session;
   }
 
   /***************************************************************************
    *
    * Following are the public methods
    *
    */

   /**
    * Default constructor for the StartxlationSession class.
    * Marks the instance name as bogus and logs an unexpected error.
    *
    */
   public StartxlationSession( )
   {
      // Only the two-argument constructor passes instanceName and opt to StartSession; this one
      // just records a placeholder name and logs the call.
      this.instanceName = "--BOGUS--";
      Log.unexpectedError("AuthmoduleOK BOGUS constructor called");
   }

   /**
    * Constructor for the StartxlationSession class.
    * Sets the instance name string.
    *
    * @param instanceName A String containing the name of the instance
    *
    * @param opt A String containing arguments to be passed in as option
    *             information.
    *
    */
   public StartxlationSession( String instanceName, String opt )
   {

      super(instanceName, opt);

   } // constructor procedure

   /**
    * Determine which client handles insert events? 
    *
    * @param event a Hashtable containing the following
    *        attribute elements which are used to parse out
    *        the the insert event:
    *
    *        type - token type for the insert event
    *        id - ID of the token being inserted
    *
    * @param access AccessControl object to be associated
    *             with the new client
    *
    * @return an AuthenticationClient object. (a handle to
    * a client which will handle this token)
    *
    * @see auth.sdk.Authentication#isMyTokenType
    *
    */
   public AuthenticationClient isMyTokenType( Hashtable event,
                                              AccessControl access)
   {
      String action = null;

      Log.debug("StartxlationSession:In isMyTokenType");

      // get the event reason first
      String eventType = (String) event.get("event");
      // Only insert events are considered; a missing or other "event" value returns null, which
      // declines the token.
      if ((eventType == null) || !eventType.equals("insert"))
         return null;

      String type = (String) event.get("type");

      // Missing type and id get placeholders, so the later equals and startsWith calls and the
      // "type.id" name never see null.
      if (type == null)
         type = "noType";

      String id = (String) event.get("id");
      if (id == null)
        id = "noId";

      // These two are not defaulted; when absent, the raw name handed to the client reads
      // "null.null".
      String rawType = (String) event.get("rawType");
      String rawId = (String) event.get("rawId");

      String cause = (String) event.get("cause");
      if (cause == null)
         cause = "nocause";

      Log.debug( "StartxlationSession: isMyTokenType: type=" + type +
                  ", id=" + id );

      // A redirect cause picks the policy key by whichRedirectToken, any other cause by
      // whichInsertToken; each must be "raw" or "current", and any other setting declines the
      // token.
      if( cause.equals( "redirect" ) ) {
         // Extract the tokentype
         if( whichRedirectToken.equals("raw") ) {
            action = (String) policy.get(rawType);  // action for this inserted token
         } else if( whichRedirectToken.equals("current") ) {
            action = (String) policy.get(type);

         } else {
            Log.notice( "StartxlationSession: Invalid token type specified: " +
                        whichRedirectToken);
            return null;
         }
      }
      else {
         // Extract the tokentype
         if( whichInsertToken.equals("raw") ) {
            action = (String) policy.get(rawType);  // action for this inserted token
         } else if( whichInsertToken.equals("current") ) {
            action = (String) policy.get(type); 
         } else {
            Log.notice("StartxlationSession: Invalid token type specified: " +
                  whichInsertToken);
            return null;
         }
      }

      // When property is set, an event carrying that attribute, with any value, is rejected
      // whatever the policy said.
      if ( property != null ) {
         String attribute=(String) event.get(property);
         if ( attribute != null ) {
            // attribute set, we reject
            action = "reject";
         }
      }

      // Fallback order is the per-type action, then the policy's "default", then "reject"; only an
      // exact "accept" goes on.
      if (action == null) 
         action = (String) policy.get("default");
      if (action == null)
         action = "reject";

      if (!action.equals("accept")) {
         return null;
      }

      // The event table is changed only for accepted tokens: the old type is kept under
      // "savedType", and the new type is used for the client name and the mondex check.
      if( tokenType != null) {
         event.put("savedType", type);
         event.put("type", tokenType);
         type = tokenType;   
      }

      // Hex mondex ids become decimal, e.g. "0x1F" gives "31"; an empty or non-hex tail, or one
      // too large for a long, throws NumberFormatException out of this method.
      if( type.equals( "mondex") && id.startsWith( "0x")) {
         Long mid = new Long( Long.parseLong( id.substring(2), 16 ) );
         id = mid.toString();
      }

      // Else, we have a token that will start a session ...
      StartxlationSessionClient client;
      client = new StartxlationSessionClient(access, this, rawType+"."+rawId,
                                             type + "." + id, sessionType,
                                             sessionOptions );
      if (client == null)
         return null;

      return client;

   } // isMyTokenType procedure

} // StartxlationSession class definition
