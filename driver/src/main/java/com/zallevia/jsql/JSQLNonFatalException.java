/*
 * Subclass of JSQLException whose constructor forwards all five arguments unchanged to it.
 */
package com.zallevia.jsql;

public class JSQLNonFatalException extends JSQLException 
{
   public JSQLNonFatalException( IOBuffer io, java.lang.String errText, java.lang.String errState, int errNum, boolean bStack )
   {
      super( io, errText, errState, errNum, bStack );
   }
  
}
