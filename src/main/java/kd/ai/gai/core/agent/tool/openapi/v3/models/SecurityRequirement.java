/*
 * Is itself a LinkedHashMap, so scheme names keep the document's order and can be read through the
 * map API directly.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A security requirement: the names of the security schemes required, each with its scopes.
 */
public class SecurityRequirement extends LinkedHashMap<String, List<String>> {
    private static final long serialVersionUID = 1L;
}
