/*
 * Serializable file record with Lombok accessors. The stored facts travel through serialization,
 * while the upload stream stays in memory only.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.InputStream;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A file attached to a chat: its stored facts and, for an upload, the content stream (which is
 * never serialized).
 */
@Getter
@Setter
public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    private String fileType;
    private Long fileSize;
    private String fileUrl;
    private String previewUrl;
    private String purpose;
    private String source;
    private Long sourceId;
    /**
     * transient keeps the stream out of Java serialization, and the JSONField flags stop fastjson
     * from writing or reading it. A deserialized copy therefore has a null stream.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient InputStream inputStream;
}
