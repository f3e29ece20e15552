/*
 * Carries a command's status and text result, plus the command it answers, which is attached after
 * construction through setCmd rather than passed in.
 */
package com.weibo.oxeye.protocol;

import java.io.Serializable;

/**
 * <p>
 * 命令结果的数据对象
 * </P>
 * 
 */

public class ResultMessage implements Serializable {
	public static enum ResultStatus {
		OK, ERROR
	}

	private static final long serialVersionUID = 1L;
	private CommandMessage cmd;
	private ResultStatus status;
	private String result;

	public ResultMessage(ResultStatus status, String result) {
		super();
		this.status = status;
		this.result = result;
	}

	public CommandMessage getCmd() {
		return cmd;
	}

	public void setCmd(CommandMessage cmd) {
		this.cmd = cmd;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public void setStatus(ResultStatus status) {
		this.status = status;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Replaces the same field that getResult returns.
	 */
	public void setResponse(String response) {
		this.result = response;
	}

	/**
	 * True only for OK; ERROR and a null status both give false.
	 */
	public boolean isOK() {
		if (status == ResultStatus.OK) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Omits the attached command, so logged results do not show which command they answer.
		builder.append("ResultMessage [status=").append(status)
				.append(", result=").append(result).append("]");
		return builder.toString();
	}

}
