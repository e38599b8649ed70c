/*
 * A serializable bean with a no-arg constructor and an all-fields constructor. flow holds the JSON
 * as text.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A process (gai_process) with its flow JSON; useorg is 0 when none is set.
 */
@Getter
@Setter
public class Process implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long useorg;
    private String des;
    private String serviceDes;
    private String flow;
    private String blgs;

    public Process() {
    }

    /**
     * Parameters follow the field declaration order. des and serviceDes are both Strings, so
     * swapping them still compiles.
     */
    public Process(long id, String number, String name, long useorg, String des, String serviceDes,
                   String flow, String blgs) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.useorg = useorg;
        this.des = des;
        this.serviceDes = serviceDes;
        this.flow = flow;
        this.blgs = blgs;
    }
}
