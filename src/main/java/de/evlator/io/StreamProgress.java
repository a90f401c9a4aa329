package de.evlator.io;

/**
 * Progress of a stream copy: StreamUtil.pump adds the bytes written to progressed and stops
 * between chunks once abort is set.
 */
public class StreamProgress {
	/**
	 * volatile, because the copy and its observer run on different threads.
	 */
	public volatile boolean abort;
	public volatile long progressed;
}
