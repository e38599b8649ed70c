/*
 * Enumerates chat message content kinds, each with a short wire code and a label loaded through a
 * multilingual bridge; parse maps a code back to its constant.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum MessageType {

    Text("text", new MultiLangEnumBridge("文本", "MessageType_0", "ai-gai-core")),
    HyperLink("url", new MultiLangEnumBridge("超链接", "MessageType_1", "ai-gai-core")),
    Picture("pic", new MultiLangEnumBridge("图片", "MessageType_2", "ai-gai-core")),
    Iframe("iframe", new MultiLangEnumBridge("iframe", "MessageType_3", "ai-gai-core"));
    private String nCode;
    private MultiLangEnumBridge text;


    MessageType(String _nCode) {
        this.nCode = _nCode;
    }

    MessageType(String _nCode, MultiLangEnumBridge text) {
        this.nCode = _nCode;
        this.text = text;
    }

    public String getValue() {
        return nCode;
    }

    public String getText() {
        return this.text.loadKDString();
    }

    /**
     * Scans the cached VALUES array with case-sensitive equals, so parse("pic") gives Picture
     * while parse("PIC") or null gives null.
     */
    public static MessageType parse(String code) {
        for (MessageType messageType : VALUES) {
            if (messageType.getValue().equals(code)) {
                return messageType;
            }
        }
        return null;
    }

    /**
     * Caches values() once, since each values() call returns a fresh copy of the array.
     */
    public static final MessageType[] VALUES = MessageType.values();
}
