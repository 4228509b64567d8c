/*
 * Static helpers that append timestamped messages and stack traces to a log file in the
 * application directory. logWithCause and logException format a throwable's stack trace and pass
 * the text to logMessage. logMessage writes the file under a lock and falls back to standard error
 * when the write fails.
 */
package djbo.hlpt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

final class ErrorLogger {

	private ErrorLogger() {}
	
	/**
	 * Appends the cause's stack trace under a "Caused by:" line; a null cause logs the message
	 * alone.
	 */
	static void logWithCause(String message, final Throwable cause) {
		if (cause != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			cause.printStackTrace(pw);
			pw.flush();
			String errString = sw.toString();
			pw.close();
			
			// A null message logs the stack trace alone.
			if (message != null) {
				message +=
					HFrm.lineSeparator +
					"Caused by: " + HFrm.lineSeparator +
					errString;
			}
			else {
				message = errString;
			}
		}
		logMessage(message);
	}
	
	static void logException(final Throwable t) {
		if (t != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			pw.flush();
			String errString = sw.toString();
			pw.close();
			logMessage(errString);
		}
	}
	
	static void logMessage(final String message) {
		// Null or empty messages are dropped without any output.
		if (message != null && message.length() > 0) {
			boolean err = false;
			final DateFormat df = DateFormat.getDateTimeInstance();
			final String prefix = df.format(new Date()) + ": ";
			// String literals are interned, so every call locks the same object and writes from
			// different threads in this JVM do not interleave.
			synchronized ("HeliosPaint_errorLog.txt") {
				FileWriter w = null;
				try {
					w = new FileWriter(getLogFile(), true);
					w.write(prefix);
					w.write(message);
					w.write(HFrm.lineSeparator);
				}
				catch (IOException exc) {
					err = true;
				}
				finally {
					if (w != null) {
						try {w.close();} catch (Exception exc2) {}
					}
				}
			}
			// fall back to the console when the log file can't be written
			if (err) {
				System.err.print(prefix);
				System.err.println(message);
			}
		}
	}
	
	private static File getLogFile() {
		final String d = PFileManager.getAppDir();
		// The file name is joined without a separator, so this relies on getAppDir returning a
		// path that ends in one.
		return new File(d + "HeliosPaint_errorLog.txt");
	}
}
