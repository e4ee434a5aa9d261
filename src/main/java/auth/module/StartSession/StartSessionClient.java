package auth.module.StartSession;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

public class StartSessionClient implements AuthenticationClient
{
   protected AccessControl access;
   protected String myTokenType;
   protected String myTokenId;
   protected String localName;
   protected String globalName;
   protected Authentication module;
   protected String sessionType;
   protected String sessionOptions;

   /**
    *    Dummy constructor; leaves all fields unset.
    */
   public StartSessionClient() {
   }

   protected StartSessionClient(AccessControl access,
				Authentication module,
				String rawname,
				String logicalname,
				String sessionType,
				String sessionOptions)
   {
      myTokenType = null;
      myTokenId = null;
      this.access = access;
      this.module = module;
      this.sessionType = sessionType;
      this.sessionOptions = sessionOptions;
      // Whitespace-only options become null, so getServiceInitCommand appends no empty " -- "
      // section.
      if (this.sessionOptions != null) {
	  this.sessionOptions = this.sessionOptions.trim();
	  if (this.sessionOptions.length() == 0) {
	      this.sessionOptions = null;
	  }
      }
      localName = rawname;
      globalName = logicalname;
   }

   public String getLocalName()
   {
      return localName;
   }

   public String getGlobalName()
   {
      return globalName;
   }
   
   public String getModuleName()
   {
      return module.getName();
   }

   public String getSessionManagerId()
   {
      // The id has the form "host:port" from the access defaults.
      return new StringBuffer().append(access.getDefaultSessionHost())
                               .append(":")
                               .append(access.getDefaultSessionPort())
			       .toString();
   }

   public String getServiceInitCommand()
   {
     String command;
     /* Pick the start command for the session type, or the default one */
     if (sessionType != null) {
       command = access.getServiceStartCommand(sessionType);
     }
     else {
       // A null session type uses the command registered under "default".
       command = access.getServiceStartCommand("default");
     }
     
     // Options follow a " -- " separator; command "start" with options "-a" gives "start -- -a".
     if (sessionOptions != null) {
       command = new StringBuffer()
	               .append(command)
		       .append(" -- ")
		       .append(sessionOptions)
                       .toString();
     }
     return command;
   }
   
   /**
    *   Implements AuthenticationClient.connReq().
    *
    *   Arrives with connection request.
    *
    *   Accepts the connection unless the token type is missing,
    *   in which case access is denied.
    *     @param ht connection request parameters
    */
   public boolean connReq(Hashtable ht)
   {
      myTokenType = (String) ht.get("type");
      myTokenId   = (String) ht.get("id");
      // A missing type sends discInf with the denial cause and refuses the connection. A missing
      // id is still accepted.
      if (myTokenType == null) {
         Hashtable arg = new Hashtable(3);
         arg.put("access",  "denied");
         arg.put("cause",   "invalid token type");
         access.send("discInf", arg);
         return false;
      }
      return access.connect("all connections allowed");  // i.e. accept connection
   }


   /**
    *   Process a message, and transition.
    *     @param command message/command from the access manager
    *     @param ht      token event-parameters in <String,Object> pairs
    *                    for this token
    *     @return <code>true</code>   if the session is still connected
    *
    *             <code>false</code>   if the session has ended
    */
   public boolean message(String command, Hashtable ht)
   {
      if (command.equals("infoReq")) {
         String event = (String) ht.get("event");
         String type = (String) ht.get("type");

         if (event != null && event.equals("remove")) {
             // This assumes connReq accepted the token, so myTokenType is non-null. Removing the
             // session's own token type ends the session. So does removing a "card", unless the
             // session token is "pseudo".
             if (type != null &&
                 (type.equals(myTokenType) ||
                  !myTokenType.equals("pseudo") && type.equals("card")))
             {
                 access.disconnect("token removed: " +
                                   myTokenType + "." + myTokenId);
                 return false;
             }
         }
         
         // Any insert event ends the session, whatever the inserted token's type.
         if (event != null && event.equals("insert")) {
             access.disconnect("token removed: " + myTokenType);
             return false;
         }
         return true;

      } else if (command.equals("discReq")) {
         // A disconnect request always ends the session.
         access.disconnect("discReq-or-terminated");
         return false;
      }
      else {   // everything else is discarded
         // Other commands leave the session connected.
         return true;
      }
   }

    /**
     *    Closes the client.
     */
   public void close()
   {
       // do nothing
   }
}
