package com.weibo.oxeye.disco;

import com.weibo.oxeye.disco.codec.LookupMessageCodec;
import com.weibo.oxeye.disco.codec.RegisterMessageCodec;
import com.weibo.oxeye.disco.codec.UpdateMessageCodec;

/**
 * The commands of the disco protocol. A constant's name is the command's name on the wire.
 */
public enum DiscoCommand {
    REGISTER(new RegisterMessageCodec()),
    LOOKUP(new LookupMessageCodec()),
    UPDATE(new UpdateMessageCodec());

    private final MessageCodec<AppInfo, ?> messageCodec;

    private DiscoCommand(MessageCodec<AppInfo, ?> messageCodec) {
        this.messageCodec = messageCodec;
    }

    public MessageCodec<AppInfo, ?> getMessageCodec() {
        return messageCodec;
    }
}
