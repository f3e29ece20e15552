/*
 * Round-trips AppInfo through the REGISTER, LOOKUP and UPDATE codecs. It compares toString output
 * because AppInfo does not override equals. It also checks that commands with too few arguments
 * decode to null.
 */
package com.weibo.oxeye.disco.codec;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.ServiceType;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoCommand;
import com.weibo.oxeye.protocol.CommandMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MessageCodecTest {

	ServiceInfo serviceInfo = new ServiceInfo("test", ServiceType.THRIFT, "1.0");

	private AppInfo app(AppInfo.Type type, String host, int port) {
		AppInfo appInfo = new AppInfo(serviceInfo, type);
		// A null host leaves the address unset, as for a CLIENT app.
		if (host != null) {
			appInfo.setAddress(new ServiceAddress(host, port));
		}
		return appInfo;
	}

	@Test
	public void testRegister() {
		RegisterMessageCodec codec = new RegisterMessageCodec();
		AppInfo client = app(AppInfo.Type.CLIENT, null, 0);
		AppInfo server = app(AppInfo.Type.SERVER, "localhost", 9100);
		Assert.assertEquals(client.toString(), codec.commandDecode(codec.commandEncode(client)).toString());
		Assert.assertEquals(server.toString(), codec.commandDecode(codec.commandEncode(server)).toString());
		// a SERVER without host and port
		Assert.assertNull(codec.commandDecode(new CommandMessage("REGISTER", "SERVER", "test", "THRIFT", "1.0")));
	}

	@Test
	public void testLookup() {
		LookupMessageCodec codec = new LookupMessageCodec();
		AppInfo query = app(AppInfo.Type.SERVER, null, 0);
		CommandMessage cmd = codec.commandEncode(query);
		Assert.assertEquals(DiscoCommand.LOOKUP.name(), cmd.getName());
		Assert.assertEquals(query.toString(), codec.commandDecode(cmd).toString());
		// Only name, type and version, without the app type, decode to null.
		Assert.assertNull(codec.commandDecode(new CommandMessage("LOOKUP", "test", "THRIFT", "1.0")));

		List<AppInfo> apps = new ArrayList<AppInfo>();
		apps.add(app(AppInfo.Type.SERVER, "localhost", 9100));
		apps.add(app(AppInfo.Type.CLIENT, null, 0));
		for (int i = 0; i < apps.size(); i++) {
			apps.get(i).setConnId("c" + i);
			apps.get(i).setStatus(AppInfo.Status.WORKING);
		}
		// The two apps differ in status, connId and whether they have an address, so the result
		// encoding must carry all three.
		apps.get(0).setStatus(AppInfo.Status.STOPPED);
		Assert.assertEquals(apps.toString(), codec.resultDecode(codec.resultEncode(apps)).toString());
	}

	@Test
	public void testUpdate() {
		AppInfo server = app(AppInfo.Type.SERVER, "localhost", 9100);
		// UpdateMessageCodec.commandEncode calls getStatus().name(), so the status has to be set
		// before encoding.
		server.setStatus(AppInfo.Status.STOPPED);
		CommandMessage cmd = DiscoCommand.UPDATE.getMessageCodec().commandEncode(server);
		Assert.assertEquals(DiscoCommand.UPDATE.name(), cmd.getName());
		Assert.assertEquals(server.toString(), DiscoCommand.UPDATE.getMessageCodec().commandDecode(cmd).toString());
	}
}
