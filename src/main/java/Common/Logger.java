package Common;

import java.nio.charset.Charset;

/**
 * Base for classes that log their messages tagged with the subclass name and the calling method
 * name.
 */
public abstract class Logger
{
    private int callDepth;
    
    public Logger()
    {
	callDepth = 0;
    }
    
    /**
     * Writes a formatted entry into the log
     * @param format the format string
     * @param args the format arguments
     */
    public final void logFormat(String format, Object... args)
    {
	// Public entry points add one frame between the caller and writeEntry, so the depth selects
	// the caller's frame.
	callDepth = 1;
	writeEntry(false, String.format(format, args));
    }
    
    /**
     * Writes an entry into the log
     * @param message the message to write
     */
    public final void log(Object message)
    {
	callDepth = 1;
	writeEntry(false, message);
    }
    
    /**
     * Writes a string entry into the log
     * @param isFatal
     */
    private void writeEntry(boolean isFatal, Object message)
    {
	// Nothing is written, to the file or the console, unless verbose logging is on.
	if(!Log.isVerbose())
	{
	    return;
	}
	
	String className = getClass().getName();
	StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
	
	// Frame 0 is getStackTrace and frame 1 is writeEntry; with depth 1, index 3 is the method that
	// called log or logFormat.
	String functionName = stackTraceElements[2 + callDepth].getMethodName();
	
	// Reset so a later call that does not set the depth reads the right frame.
	callDepth = 0;

	/* Create the string to write */
	String string = className + "::" + functionName + "(): " + message + "\n";

	/* Check if the log is open */
	if(Log.isLogOpen()) try
	{
	    Log.getLogBuffer().write(string.getBytes(Charset.forName("UTF-8")));
	}
	catch(Exception e){}
	else System.out.print(string);
    }
}
