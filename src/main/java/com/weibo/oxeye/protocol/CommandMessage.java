package com.weibo.oxeye.protocol;

import java.io.Serializable;
import java.util.Arrays;

/**
 * <p>
 * 命令的数据对象: a command name and its arguments
 * </P>
 * 
 */
public class CommandMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String[] NO_ARGS = new String[0];

	private String name;
	private String[] args;

	public CommandMessage(String name, String... args) {
		super();
		this.name = name;
		this.args = args == null ? NO_ARGS : args;
	}

	public String getName() {
		return name;
	}

	/**
	 * Never null; a command without arguments gives an empty array.
	 */
	public String[] getArgs() {
		return args;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CommandMessage [name=").append(name)
				.append(", args=").append(Arrays.toString(args)).append("]");
		return builder.toString();
	}

}
