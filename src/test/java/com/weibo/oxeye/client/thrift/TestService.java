/*
 * A hand-written thrift service for the tests with one call, test(string) returning a string.
 * Client writes a CALL with the next seqid, flushes, then reads either an EXCEPTION or a REPLY.
 * Processor reads a CALL and answers an unknown method name with UNKNOWN_METHOD. Otherwise it
 * calls the Iface and writes a REPLY with the same seqid. writeString and readString encode the
 * one-string struct that both directions use.
 */
package com.weibo.oxeye.client.thrift;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The tests' thrift service, <code>service TestService { string test(1: string test) }</code>,
 * written by hand in the shape of generated code: the call's arguments travel as a struct with
 * field 1, its answer as a struct with field 0.
 */
public class TestService {

	public interface Iface {
		public String test(String test) throws TException;
	}

	public static class Client extends TServiceClient implements Iface {
		private TProtocol prot;
		/**
		 * Starts at 0, so the first call sends seqid 1.
		 */
		private int seqid;

		public Client(TProtocol prot) {
			super(prot);
			this.prot = prot;
		}

		@Override
		public String test(String test) throws TException {
			prot.writeMessageBegin(new TMessage("test", TMessageType.CALL, ++seqid));
			writeString(prot, "test_args", (short) 1, test);
			prot.writeMessageEnd();
			prot.getTransport().flush();

			TMessage msg = prot.readMessageBegin();
			// An EXCEPTION reply carries a TApplicationException body, such as UNKNOWN_METHOD,
			// which is read and rethrown.
			if (msg.type == TMessageType.EXCEPTION) {
				TApplicationException x = TApplicationException.readFrom(prot);
				prot.readMessageEnd();
				throw x;
			}
			String result = readString(prot, (short) 0);
			prot.readMessageEnd();
			// A REPLY whose struct has no field 0, which is what the server sends for a null
			// result, becomes MISSING_RESULT.
			if (result == null) {
				throw new TApplicationException(TApplicationException.MISSING_RESULT, "test failed: unknown result");
			}
			return result;
		}

		public static class Factory {
			public Client getClient(TProtocol prot) {
				return new Client(prot);
			}
		}
	}

	public static class Processor implements TProcessor {
		private Iface iface;

		public Processor(Iface iface) {
			this.iface = iface;
		}

		@Override
		public void process(TProtocol in, TProtocol out) throws TException {
			TMessage msg = in.readMessageBegin();
			// The unknown call's argument struct is skipped and its message ended, so the input is
			// left at the next message. Then an EXCEPTION echoing the name and seqid is written.
			if (!"test".equals(msg.name)) {
				TProtocolUtil.skip(in, TType.STRUCT);
				in.readMessageEnd();
				TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD,
						"Invalid method name: '" + msg.name + "'");
				out.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
				x.write(out);
			} else {
				String arg = readString(in, (short) 1);
				in.readMessageEnd();
				String result = iface.test(arg);
				// Echoes the request's seqid so the reply matches its call.
				out.writeMessageBegin(new TMessage("test", TMessageType.REPLY, msg.seqid));
				writeString(out, "test_result", (short) 0, result);
			}
			// Both branches share this end and flush, which sends the reply.
			out.writeMessageEnd();
			out.getTransport().flush();
		}
	}

	private static void writeString(TProtocol prot, String struct, short id, String value) throws TException {
		prot.writeStructBegin(new TStruct(struct));
		// A null value writes a struct holding only STOP, which readString turns back into null.
		if (value != null) {
			prot.writeFieldBegin(new TField("value", TType.STRING, id));
			prot.writeString(value);
			prot.writeFieldEnd();
		}
		prot.writeFieldStop();
		prot.writeStructEnd();
	}

	/**
	 * Reads fields until STOP. It keeps a STRING whose id matches and skips every other field with
	 * TProtocolUtil.skip, so the stream stays aligned. It returns null when no such field came,
	 * and the last one wins if the id repeats.
	 */
	private static String readString(TProtocol prot, short id) throws TException {
		String value = null;
		prot.readStructBegin();
		while (true) {
			TField field = prot.readFieldBegin();
			if (field.type == TType.STOP) {
				break;
			}
			if (field.id == id && field.type == TType.STRING) {
				value = prot.readString();
			} else {
				TProtocolUtil.skip(prot, field.type);
			}
			prot.readFieldEnd();
		}
		prot.readStructEnd();
		return value;
	}
}
