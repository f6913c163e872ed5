package Common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * This class provides help for logging text.
 */
public final class Log
{
	private static int counter = 0;
	
	/**
	 * This value and the slot order are only stored and returned here; nothing in this class reads
	 * them.
	 */
	private static int unskippedTrackId = 0xFF0084DF;
	
	private static int[] textureSlotOrder = { 0x03, 0x00, -1, -1 };
	
	private static Boolean debugFlag = false;
	
	private static FileOutputStream logStream = null;
	
	private static BufferedOutputStream logBuffer = null;
	
	private static boolean verbose = false;
	private static boolean consoleOutput = true;
	
	private static boolean embeddedTexturesOnly = true;
	private static boolean warnEnabled = true;
	private static boolean hdEdition = false;
	
	public static final String getVersion()
	{
		return "0.24";
	}

	public static boolean isEmbeddedTexturesOnly() {
		return embeddedTexturesOnly;
	}

	public static boolean isConsoleOutput()
	{
		return consoleOutput;
	}
	
	public static boolean isVerbose() {
		return verbose;
	}

	/**
	 * Sets the verbose.
	 *
	 * @param verb the new verbose
	 */
	public static void setVerbose(boolean verb) {
		verbose = verb;
	}

	/**
	 * Gets the log buffer.
	 *
	 * @return the log buffer
	 */
	public static BufferedOutputStream getLogBuffer() {
		return logBuffer;
	}

	/**
	 * Open log.
	 *
	 * @param file the file
	 * @return the boolean
	 */
	public static Boolean openLog(File file) {
		// Any earlier log is closed first, so that what it holds is written out.
		closeLog();
		Boolean success = true;

		try {
			logStream = new FileOutputStream(file);
			logBuffer = new BufferedOutputStream(logStream);
		} catch (Exception exception) {
			/* Close the stream */
			if (logStream != null) {
				try {
					logStream.close();
				} catch (Exception e) {
				}
			}

			logStream = null;
			logBuffer = null;

			success = false;
		}

		return success;
	}

	/**
	 * Checks if is log open.
	 *
	 * @return the boolean
	 */
	public static Boolean isLogOpen() {
		/* Check if the log is open */
		if (logBuffer != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Close log.
	 */
	public static void closeLog() {
		/* Check if the log is open */
		if (logBuffer != null) {
			try {
				logBuffer.close();
			} catch (Exception e) {
			}
		}

		logBuffer = null;

		if (logStream != null) {
			try {
				logStream.close();
			} catch (Exception e) {
			}
		}

		logStream = null;
	}

	/**
	 * Gets the id of the track whose entries a loaded skip list never skips.
	 *
	 * @return the track id
	 */
	public static int getUnskippedTrackId() {
		return unskippedTrackId;
	}

	/**
	 * Gets the counter.
	 *
	 * @return the counter
	 */
	public static int getCounter() {
		return counter;
	}

	/**
	 * Counts one more mark; getCounter returns the count.
	 */
	public static void mark() {
		counter++;
	}

	/**
	 * Gets the texture slots to try in turn, up to the first -1.
	 *
	 * @return the slot indices
	 */
	public static int[] getTextureSlotOrder() {
		return textureSlotOrder;
	}

	/**
	 * This method returns the debug flag.
	 * 
	 * @return The debugging flag
	 */
	public static Boolean getDebugFlag() {
		return debugFlag;
	}

	public static boolean isWarnEnabled() {
		return warnEnabled;
	}

	public static void setWarnEnabled(boolean warnEnabled) {
		Log.warnEnabled = warnEnabled;
	}

	public static void setDebugFlag(Boolean debugFlag) {
		Log.debugFlag = debugFlag;
	}

	public static boolean isHdEdition() {
		return hdEdition;
	}

	public static void setHdEdition(boolean hdEdition) {
		Log.hdEdition = hdEdition;
	}
	
}
