package com.cyvilor;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Events pushed on the UI thread and popped on the GL thread.
 */
public class MessageQueue<T> extends ConcurrentLinkedDeque<T> {
	private static final long serialVersionUID = 1L;
}
