/*
 * Bean of one scheme; in is an enum, so it can hold only header, query or cookie.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import lombok.Data;

/**
 * A security scheme of an OpenAPI document, e.g. an API key sent under name in a header, the query or a
 * cookie.
 */
@Data
public class SecurityScheme {
    /** apiKey, http, oauth2 or openIdConnect */
    private String type;
    private String description;
    private String name;
    private In in;
    private String scheme;
    private String bearerFormat;

    /** Where an API key travels. */
    public enum In {
        /**
         * Constant names are upper case, while value holds the lower-case text used in documents.
         */
        HEADER("header"),
        QUERY("query"),
        COOKIE("cookie");

        private final String value;

        In(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
