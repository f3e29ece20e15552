/*
 * Frame decoder that turns one byte stream into ResultMessage or CommandMessage objects. A frame
 * that begins with a status name is a result: a status line with the status and a body length in
 * bytes, then CRLF, then exactly that many body bytes. Any other frame is a command: one
 * CRLF-terminated line of words, the first being the name. Returning null makes FrameDecoder wait
 * for more bytes.
 */
package com.weibo.oxeye.protocol;

import com.weibo.oxeye.protocol.util.ProtocolUtils;

import org.apache.commons.lang.StringUtils;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferIndexFinder;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDecoder extends FrameDecoder {
	private static final ChannelBuffer RESPONSE_STATUS_OK = ChannelBuffers
			.copiedBuffer(ResultMessage.ResultStatus.OK.name().getBytes(CharsetUtil.UTF_8));

	private static final ChannelBuffer RESPONSE_STATUS_ERROR = ChannelBuffers
			.copiedBuffer(ResultMessage.ResultStatus.ERROR.name().getBytes(CharsetUtil.UTF_8));

	private static final Logger log = LoggerFactory
			.getLogger(MessageDecoder.class);

	/**
	 * Length of "ERROR", the longer status name, so five bytes must be buffered before either
	 * status can be recognised; commands also wait for five bytes.
	 */
	private final int MAX_STATUS_LENGTH = MessageDecoder.RESPONSE_STATUS_ERROR
			.readableBytes();

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buffer) throws Exception {
		if (buffer.readableBytes() < MAX_STATUS_LENGTH) {
			return null;
		}
		if (ProtocolUtils.startsWith(buffer, RESPONSE_STATUS_OK)
				|| ProtocolUtils.startsWith(buffer, RESPONSE_STATUS_ERROR)) {
			return decodeResult(ctx, channel, buffer);
		} else {
			return decodeCommand(ctx, channel, buffer);
		}

	}

	private ResultMessage decodeResult(ChannelHandlerContext ctx,
			Channel channel, ChannelBuffer buffer) {

		discardCRLF(buffer);

		int length = buffer
				.bytesBefore(ChannelBufferIndexFinder.CRLF);
		if (length < 0) {
			return null;
		}
		// The mark is set after the leading CRLFs are dropped, so an incomplete body rewinds only
		// to the start of the status line.
		buffer.markReaderIndex();
		ChannelBuffer buf = buffer.readBytes(length);
		// discard CRLF
		discardFirstCRLF(buffer);
		String statusLine = buf.toString(CharsetUtil.UTF_8);
		String[] parts = StringUtils.split(statusLine);
		if (parts.length == 0) {
			return null;
		}
		try {
			ResultMessage.ResultStatus status = ResultMessage.ResultStatus.valueOf(parts[0]);
			// Example: "OK 3\r\nabc" gives status OK and length 3, so "abc" is read; with only
			// "ab" buffered, the reader resets and the frame waits. An unknown status or a missing
			// or non-numeric length throws, and the catch below logs it and returns null.
			int resultLength = Integer.parseInt(parts[1]);
			// 如果没有要读取的东西了，那么等待下一次可读时。
			if (buffer.readableBytes() < resultLength) {
				buffer.resetReaderIndex();
				return null;
			}
			ChannelBuffer resultBuf = buffer.readBytes(resultLength);
			// The length counts bytes, since decoding to UTF-8 happens after the read.
			String result = resultBuf.toString(CharsetUtil.UTF_8).trim();
			ResultMessage message = new ResultMessage(status, result);
			if (log.isDebugEnabled()) {
				log.debug("received-result:" + message);
			}
			return message;
		} catch (RuntimeException e) {
			log.warn(e.getMessage());
			return null;
		}
	}

	private CommandMessage decodeCommand(ChannelHandlerContext ctx,
			Channel channel, ChannelBuffer buffer) {

		discardCRLF(buffer);

		int length = buffer
				.bytesBefore(ChannelBufferIndexFinder.CRLF);
		if (length < 0) {
			return null;
		}
		// No mark is needed here, because bytes are consumed only once a full line up to CRLF is
		// present.
		ChannelBuffer cmdBuf = buffer.readBytes(length);
		// discard CRLF
		discardCRLF(buffer);

		String cmdLine = cmdBuf.toString(CharsetUtil.UTF_8);
		String[] parts = StringUtils.split(cmdLine);
		if (parts == null || parts.length == 0) {
			return null;
		}
		String name = parts[0];
		// E.g. "echo aaa bbb" gives name "echo" and args ["aaa", "bbb"]; a bare name gives an
		// empty args array.
		String[] args = new String[parts.length - 1];
		if (args.length > 0) {
			System.arraycopy(parts, 1, args, 0, args.length);
		}
		CommandMessage cmd = new CommandMessage(name, args);
		if (log.isDebugEnabled()) {
			log.debug("received-command:" + cmd);
		}
		return cmd;
	}

	/**
	 * 丢弃CRLF字符
	 */
	private static void discardCRLF(ChannelBuffer buf) {
		int index = buf.readerIndex();
		byte c = buf.getByte(index);
		while (c == '\n' || c == '\r') {
			buf.readByte();
			if (buf.readableBytes() > 0) {
				c = buf.getByte(++index);
			} else {
				break;
			}
		}
	}

	/**
	 * 丢弃CRLF字符
	 */
	private static void discardFirstCRLF(ChannelBuffer buf) {
		if (buf.readableBytes() < 1) {
			return;
		}
		int index = buf.readerIndex();

		if (buf.getByte(index) == '\r') {
			buf.readByte();
		}

		if (buf.readableBytes() < 1) {
			return;
		}
		if (buf.getByte(buf.readerIndex()) == '\n') {
			buf.readByte();
		}
	}

}
