package com.example.myandroid;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception to a crash file, then hands the exception on to
 * the handler it replaced.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

	// Passed in constructor
	final CellTracker tracker;
	private final Thread.UncaughtExceptionHandler previousHandler;

	CrashHandler(CellTracker tk) {
		this.tracker = tk;
		// The default handler is read when this is constructed, so build it before installing it,
		// or it would hand on to itself.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		tracker.openCrashFile("crash");
		tracker.writeCrashString(trace.toString());
		tracker.closeCrashFile();
		// Handing on lets the platform end the process as it usually does. It is null when no
		// default handler was set.
		if (previousHandler != null) previousHandler.uncaughtException(thread, e);
	}
}
