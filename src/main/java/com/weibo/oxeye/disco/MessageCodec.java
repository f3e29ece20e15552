package com.weibo.oxeye.disco;

import com.weibo.oxeye.protocol.CommandMessage;
import com.weibo.oxeye.protocol.ResultMessage;

/**
 * Turns a disco command of type C and its result of type R into messages and back.
 */
public interface MessageCodec<C, R> {

    public CommandMessage commandEncode(C command);

    public C commandDecode(CommandMessage commandMessage);

    public ResultMessage resultEncode(R result);

    public R resultDecode(ResultMessage resultMessage);
}
