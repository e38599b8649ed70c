/*
 * A serializable bean that holds the flag, the entity types and the recorded maskings with Lombok
 * accessors.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;

import lombok.Getter;
import lombok.Setter;

/**
 * Masking state of one model call: whether masking is on, the entity types to mask, and the
 * maskings done so far (read back to restore the answer).
 */
@Getter
@Setter
public class TrustLayerContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enableMasking;
    private List<EntityType> entityTypeList;
    /**
     * Although named as a list, this is a Set, so entries equal under MaskingInfo's equals are
     * kept only once.
     */
    private Set<MaskingInfo> maskingInfoList;
}
