/*
 * Holds one masking pair with its entity type. Lombok's @Data gives equals and hashCode over all
 * three fields, so a Set<MaskingInfo> stores an identical record only once.
 */
package kd.ai.gai.core.trust.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One masking done before a model call: the original text and the stand-in of the same kind and
 * shape that the model saw instead. Kept in the call's TrustLayerContext (also as JSON) to put the
 * original back into the answer.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MaskingInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private EntityType entityType;
    private String originalText;
    private String maskingText;
}
