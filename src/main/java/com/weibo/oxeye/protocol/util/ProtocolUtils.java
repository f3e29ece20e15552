package com.weibo.oxeye.protocol.util;

import org.jboss.netty.buffer.ChannelBuffer;

public class ProtocolUtils {

	/**
	 * Whether the readable bytes of buffer begin with the readable bytes of prefix. Neither
	 * reader index moves.
	 */
	public static boolean startsWith(ChannelBuffer buffer, ChannelBuffer prefix) {
		int length = prefix.readableBytes();
		if (buffer.readableBytes() < length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (buffer.getByte(buffer.readerIndex() + i) != prefix.getByte(prefix.readerIndex() + i)) {
				return false;
			}
		}
		return true;
	}
}
