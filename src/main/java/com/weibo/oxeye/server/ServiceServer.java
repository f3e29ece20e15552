package com.weibo.oxeye.server;

import com.weibo.oxeye.protocol.CommandHandler;

/**
 * <p>
 * 服务接口
 * </P>
 * 
 */
public interface ServiceServer {
	/**
	 * 服务开始
	 */
	void start(String host, int port);

	/**
	 * 注册处理自定义命令的处理器
	 */
	void registerCommandHandler(CommandHandler handler);

	/**
	 * 服务停止
	 */
	void stop();
}
