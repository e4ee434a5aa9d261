package auth.module.StartxlationSession;

import auth.module.StartSession.StartSessionClient;
import auth.sdk.AccessControl;
import auth.sdk.Authentication;

/**
 * Process session token level.
 *
 */

public class StartxlationSessionClient extends StartSessionClient
{

   /**
    * Constructor for the StartxlationSessionClient class.
    *
    * @see auth.module.StartSession.StartSessionClient
    *
    */
   StartxlationSessionClient( AccessControl access, Authentication module,
                     String rawname, String logicalname, String sessionType,
                     String sessionOptions )
   {
      // All six arguments pass unchanged to StartSessionClient; this subclass adds no state, and
      // its package-private constructor limits creation to this package.
      super( access, module, rawname, logicalname, sessionType,
             sessionOptions );
   } // constructor procedure

} // StartxlationSessionClient class definition
